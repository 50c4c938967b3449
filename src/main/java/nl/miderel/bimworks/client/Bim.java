package nl.miderel.bimworks.client;

/**
 * Sub-API of BimWorksClient; it holds no calls yet.
 */
public class Bim {
    public Bim(BimWorksClient bimWorksClient) {
    }
}
