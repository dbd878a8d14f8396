/*
 * Hands out a new ResourceService on every call; nothing is shared.
 */
package ct.nativeaccess;

public class ResourceServiceFactory {

    private ResourceServiceFactory() {
    }

    public static ResourceService getInstance() {
        return new ResourceService();
    }
}
