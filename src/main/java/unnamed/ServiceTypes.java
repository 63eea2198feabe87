package unnamed;

/**
 * The services a contact can have, as the server names them.
 */
public class ServiceTypes {
    public static final String TRANSPORT_SERVICE  = "transport";
    public static final String GATEWAY_SERVICE    = "gateway";
    public static final String NOTIFIABLE_SERVICE = "notifiable";
    public static final String SILENT_SERVICE     = "silent";
}
