/*
 * A named requirement that carries a uuid, an external id and uri, a description and a group name.
 * The uuid can be changed later through setUuid, while the description is fixed at construction.
 */
package ct.spec;

public class SpecRequirement extends AbstractSpecDescribed {
	private String uuid;
	
	private String externalId;
	
	private String externalUri;
	
	private String groupName;
	
	public SpecRequirement(String name, String uuid, String externalId, String description, String externalUri, String groupName) {
		super(name);
		this.uuid = uuid;
		this.externalId = externalId;
		// Writes the inherited field directly, because the overridden setDescription ignores every
		// call.
		this.description = description;
		this.externalUri = externalUri;
		this.groupName = groupName;
	}
	
    @Override
    public void setDescription(String description) {
    	// no setter needed
    }

	public String getUuid() {
		return this.uuid;
	}
	
	public String getExternalUri() {
		return this.externalUri;
	}
	
	public String getExternalId() {
		return this.externalId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setUuid(String reqUuid) {
		this.uuid = reqUuid;
	}
}
