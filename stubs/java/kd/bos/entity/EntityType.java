package kd.bos.entity;

/**
 * Stand-in for the platform's entity metadata: here only the entity's name.
 */
public class EntityType {

    private final String name;

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
