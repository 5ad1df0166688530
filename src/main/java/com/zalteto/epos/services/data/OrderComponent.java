package com.zalteto.epos.services.data;

/**
 * Represents a component in the {@link OrderItem} tree that can be used to fill its interface
 */
public interface OrderComponent
{

    String search1();

    String column1();

    String column2();

    String column3();

    String column4();

    String search6();

    String search7();

    int highlight();

    /**
     * Setter counterparts of the getters above. Implementations narrow the return type, as
     * FrenchMenuItem.Builder does, to keep chains typed.
     */
    interface OrderComponentBuilder {

        OrderComponentBuilder search1(String value);

        OrderComponentBuilder column1(String value);

        OrderComponentBuilder column2(String value);

        OrderComponentBuilder column3(String value);

        OrderComponentBuilder column4(String value);

        OrderComponentBuilder search6(String value);

        OrderComponentBuilder search7(String value);

        OrderComponentBuilder highlight(int value);
    }
}
