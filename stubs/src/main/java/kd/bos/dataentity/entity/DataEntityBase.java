/*
 * Stand-in of the host platform: the base of every data entity, which answers its primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
