// Stand-in for the platform: id generation, from the store's counter.
package kd.bos.id;

import host.Store;

public class ID {

    public static long genLongId() {
        return Store.newId();
    }
}
