package kd.bos.entity;

/**
 * Stand-in for the platform's entity metadata. The in-memory rows carry their own fields, so
 * nothing more is needed of it here.
 */
public class EntityType {
}
