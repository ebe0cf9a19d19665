package kd.bos.algo;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's row meta: the fields of a data set, in order.
 */
public class RowMeta {

    final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].name;
        }
        return names;
    }

    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new KDBizException("No field " + name);
    }
}
