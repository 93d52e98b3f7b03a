package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the platform's row collection, as query results come back.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
