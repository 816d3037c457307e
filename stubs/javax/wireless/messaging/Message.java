/*
 * Stand-in for the JSR-120 (Wireless Messaging API) Message, which no registry serves. No member
 * of it is called; it only types what MessageConnection makes and sends.
 */
package javax.wireless.messaging;

public interface Message
{
}
