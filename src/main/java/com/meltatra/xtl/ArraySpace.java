package com.meltatra.xtl;

/**
 * ArraySpace is identical to Space except that it has an insertValue()
 * method.  This method is useful for collecting values. Since the abstract definition of ArraySpace is a "rubber band" structure, it is natural the some implementations will support insertion and some won't.
 */
public interface ArraySpace extends Space {
    /**
     * insertValue() inserts an object into the ArraySpace. This request is ignored if the concrete implementation of this ArraySpace doesn't support such an operation.
     * @param o object to be inserted
     */
    void insertValue(Object o);
}
