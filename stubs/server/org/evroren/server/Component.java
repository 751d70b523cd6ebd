/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: a component served
 * at <name>.messaging.example (the server keeps a map from name to component).
 */
package org.evroren.server;

import org.w3c.dom.Element;

interface Component {

    /**
     * Handles an IQ addressed to the component; called under the Router's lock.
     */
    void iq(Session session, Element iq);
}
