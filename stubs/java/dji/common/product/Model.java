// Stands in for the DJI SDK's dji.common.product.Model (the served SDK runs only on Android devices)
package dji.common.product;

public enum Model {
    INSPIRE_1("Inspire 1"),
    INSPIRE_2("Inspire 2"),
    PHANTOM_3_STANDARD("Phantom 3 Standard"),
    PHANTOM_3_ADVANCED("Phantom 3 Advanced"),
    Phantom_3_4K("Phantom 3 4K"),
    PHANTOM_4("Phantom 4"),
    PHANTOM_4_PRO("Phantom 4 Pro"),
    PHANTOM_4_ADVANCED("Phantom 4 Advanced"),
    PHANTOM_4_PRO_V2("Phantom 4 Pro V2"),
    PHANTOM_4_RTK("Phantom 4 RTK"),
    MATRICE_100("M100"),
    MATRICE_200("M200"),
    MATRICE_210("M210"),
    MATRICE_210_RTK("M210 RTK"),
    MATRICE_600("M600"),
    MATRICE_600_PRO("M600 Pro"),
    MAVIC_PRO("Mavic Pro"),
    MAVIC_AIR("Mavic Air"),
    MAVIC_2("Mavic 2"),
    Spark("Spark"),
    OSMO("Osmo"),
    OSMO_PLUS("Osmo+"),
    OSMO_MOBILE_2("OSMO MOBILE 2"),
    UNKNOWN_AIRCRAFT("Unknown Aircraft");

    private final String displayName;

    Model(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
