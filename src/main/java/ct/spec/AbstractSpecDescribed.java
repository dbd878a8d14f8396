package ct.spec;

/**
 * Named element of the SPEC model that also carries a description.
 */
public abstract class AbstractSpecDescribed extends AbstractSpecNamed {

    protected String description;

    protected AbstractSpecDescribed(String name) {
        super(name);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
