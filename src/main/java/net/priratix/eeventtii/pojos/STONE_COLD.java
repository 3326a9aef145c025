/*
 * Eagerly created, stateless singleton reachable only inside its package through getInstance.
 */
package net.priratix.eeventtii.pojos;

class STONE_COLD {

    private static final STONE_COLD ourInstance = new STONE_COLD();

    static STONE_COLD getInstance() {
        return ourInstance;
    }

    private STONE_COLD() {
    }

}
