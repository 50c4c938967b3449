/*
 * Adds nothing to Connector; it only gives that type a distinct HTTP-named subclass.
 */
package nl.garririo.backplane.conf;

public class HttpConnector	extends	Connector
{
}
