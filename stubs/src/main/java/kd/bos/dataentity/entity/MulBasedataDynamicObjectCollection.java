/*
 * Stand-in of the host platform: the value of a multi-select basedata field, whose rows each hold
 * the selected object in "fbasedataid".
 */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
