package network;

/**
 * The mobile network types that the widget tells apart.
 */
public enum NetworkType {
    UNKNOWN,
    NO_NET,
    NET_2G,
    NET_3G,
    NET_4G,
    NET_5G
}
