package kd.bos.entity;

/**
 * Stand-in for the platform's metadata cache.
 */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static EntityType getDataEntityType(String entityName) {
        return new EntityType();
    }
}
