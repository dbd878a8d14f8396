package ct.spec;

/**
 * Base of every named element of the SPEC model.
 */
public abstract class AbstractSpecNamed {

    private String name;

    protected AbstractSpecNamed(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
