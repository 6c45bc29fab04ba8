/*
 * Carries no data; the class type alone marks a successful exchange.
 */
package app.soap.response;

import net.evdelix.client.ByteUtil;

public final class SuccessResponse extends ByteUtil {
}
