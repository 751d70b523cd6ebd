/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: the in-memory state
 * (accounts, rosters, vCards, pending subscriptions, offline messages, bound sessions) and the
 * routing of iq, presence and message stanzas. Every stanza is handled under this object's lock,
 * so each sender's stanzas keep their order.
 */
package org.evroren.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;

class Router {
    private static final String LOG_TAG = "Router";
    private static final boolean DEBUG = false;

    static final String ROSTER_NAMESPACE = "jabber:iq:roster";
    static final String REGISTER_NAMESPACE = "jabber:iq:register";
    static final String VCARD_NAMESPACE = "vcard-temp";
    static final String PING_NAMESPACE = "urn:xmpp:ping";
    static final String STANZAS_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String FORGET_PASSWORD_NAMESPACE = "evroren:iq:forget_password";
    static final String FEEDBACK_NAMESPACE = "evroren:iq:feedback";
    static final String PROBLEM_REPORT_NAMESPACE = "evroren:iq:problem_report";

    private static final String NONE = "none";
    private static final String TO = "to";
    private static final String FROM = "from";
    private static final String BOTH = "both";

    /**
     * The legacy error codes, which Smack 3.2.1 reads.
     */
    private static final Map<String, String> ERROR_CODES = new HashMap<String, String>();

    static {
        ERROR_CODES.put("bad-request", "400");
        ERROR_CODES.put("not-authorized", "401");
        ERROR_CODES.put("item-not-found", "404");
        ERROR_CODES.put("not-acceptable", "406");
        ERROR_CODES.put("conflict", "409");
        ERROR_CODES.put("feature-not-implemented", "501");
        ERROR_CODES.put("service-unavailable", "503");
    }

    private final EvrorenServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, List<Session>> mSessions = new HashMap<String, List<Session>>();
    private long mPushId;

    Router(EvrorenServer server) {
        mServer = server;
    }

    /**
     * The account name of a JID: its node, lower-cased (a JID without node is taken as a node).
     */
    static String node(String jid) {
        if (jid == null) {

            return "";
        }

        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');

        return (at < 0 ? bare : bare.substring(0, at)).toLowerCase(Locale.ROOT);
    }

    static String bareJid(String jid) {
        int slash = jid.indexOf('/');
        String bare = slash < 0 ? jid : jid.substring(0, slash);
        int at = bare.indexOf('@');

        return at < 0 ? bare : node(bare) + bare.substring(at);
    }

    //
    // Accounts
    //

    /**
     * Makes an account unless one has the name already; false when taken.
     */
    synchronized boolean createAccount(String username, String password, Map<String, String> attributes) {
        if (username.isEmpty() || mAccounts.containsKey(username)) {

            return false;
        }

        Account account = new Account(username, password);
        if (attributes != null) {
            account.mAttributes.putAll(attributes);
        }
        mAccounts.put(username, account);

        return true;
    }

    synchronized String getPassword(String username) {
        Account account = mAccounts.get(username);

        return account == null ? null : account.mPassword;
    }

    synchronized boolean checkPassword(String username, String password) {
        Account account = mAccounts.get(username);

        return account != null && account.mPassword != null && account.mPassword.equals(password);
    }

    //
    // Sessions
    //

    synchronized void bind(Session session) {
        if (DEBUG) {
            System.out.println(LOG_TAG + " bind: " + session.getFullJid());
        }

        // A second session with the same full JID replaces the first one.
        Session previous = findSession(session.getFullJid());
        if (previous != null) {
            unbind(previous);
            previous.closeWithError("conflict");
        }

        List<Session> sessions = mSessions.get(session.getBareJid());
        if (sessions == null) {
            sessions = new ArrayList<Session>();
            mSessions.put(session.getBareJid(), sessions);
        }
        sessions.add(session);
    }

    synchronized void unbind(Session session) {
        List<Session> sessions = mSessions.get(session.getBareJid());
        if (sessions == null || !sessions.remove(session)) {
            return;
        }
        if (sessions.isEmpty()) {
            mSessions.remove(session.getBareJid());
        }

        if (session.mAvailable) {
            session.mAvailable = false;
            session.mPresence = "";
            broadcastPresence(session, "unavailable");
        }
    }

    synchronized List<Session> getSessions(String bareJid) {
        List<Session> sessions = mSessions.get(bareJid);

        return sessions == null ? new ArrayList<Session>() : new ArrayList<Session>(sessions);
    }

    synchronized List<String> getBoundJids() {
        List<String> result = new ArrayList<String>();
        for (List<Session> sessions : mSessions.values()) {
            for (Session session : sessions) {
                result.add(session.getFullJid());
            }
        }

        return result;
    }

    //
    // IQ
    //

    synchronized void iq(Session session, Element iq) {
        String type = Xml.attr(iq, "type");
        String to = Xml.attr(iq, "to");
        boolean request = "get".equals(type) || "set".equals(type);
        String bareJid = session.getBareJid();

        if (session.getFullJid() == null) {
            // Before bind only registration and the forgotten password request are served.
            Element child = Xml.firstChild(iq);
            String namespace = child == null ? null : child.getNamespaceURI();
            if ((to == null || EvrorenServer.DOMAIN.equals(to)) && (REGISTER_NAMESPACE.equals(namespace) || FORGET_PASSWORD_NAMESPACE.equals(namespace))) {
                serverIq(session, iq);

            } else if (request) {
                session.send(error(iq, "auth", "not-authorized"));
            }
            return;
        }

        if (to == null || to.equals(EvrorenServer.DOMAIN) || to.equals(bareJid) || to.equals(session.getFullJid())) {
            serverIq(session, iq);

        } else if (to.indexOf('@') < 0 && to.endsWith("." + EvrorenServer.DOMAIN)) {
            Component component = mServer.getComponent(to.substring(0, to.length() - EvrorenServer.DOMAIN.length() - 1));
            if (component != null) {
                component.iq(session, iq);

            } else if (request) {
                session.send(error(iq, "cancel", "service-unavailable"));
            }

        } else if (to.indexOf('/') > 0) {
            // An IQ for a full JID goes to that resource untouched, from the sender's full JID.
            Session target = findSession(to);
            if (target != null) {
                target.send(Xml.toXml(iq, session.getFullJid(), null, null));

            } else if (request) {
                session.send(error(iq, "cancel", "service-unavailable"));
            }

        } else {
            // A bare JID: the server answers for the account.
            Element child = Xml.firstChild(iq);
            Account account = account(bareJid(to));
            if (account != null && child != null && "get".equals(type) && isElement(child, "vCard", VCARD_NAMESPACE)) {
                session.send(result(iq, bareJid(to), account.mVCard != null ? account.mVCard : "<vCard xmlns='vcard-temp'/>"));

            } else if (request) {
                session.send(error(iq, "cancel", "service-unavailable"));
            }
        }
    }

    private void serverIq(Session session, Element iq) {
        String type = Xml.attr(iq, "type");
        Element child = Xml.firstChild(iq);
        if (!"get".equals(type) && !"set".equals(type)) {
            // Answers to pings and pushes.
            return;
        }

        if (child == null) {
            session.send(error(iq, "modify", "bad-request"));

        } else if (session.getUsername() != null && !mAccounts.containsKey(session.getUsername()) && !isElement(child, "query", REGISTER_NAMESPACE)) {
            // The account was removed under this session.
            session.send(error(iq, "auth", "not-authorized"));

        } else if (isElement(child, "query", ROSTER_NAMESPACE)) {
            rosterIq(session, iq, child);

        } else if (isElement(child, "query", REGISTER_NAMESPACE)) {
            registerIq(session, iq, child);

        } else if (isElement(child, "vCard", VCARD_NAMESPACE)) {
            Account account = mAccounts.get(session.getUsername());
            if ("set".equals(type)) {
                account.mVCard = Xml.toXml(child);
                session.send(result(iq, null, null));
            } else {
                session.send(result(iq, null, account.mVCard != null ? account.mVCard : "<vCard xmlns='vcard-temp'/>"));
            }

        } else if ("get".equals(type) && isElement(child, "ping", PING_NAMESPACE)) {
            session.send(result(iq, EvrorenServer.DOMAIN, null));

        } else if ("set".equals(type) && "query".equals(child.getLocalName())
                && (FORGET_PASSWORD_NAMESPACE.equals(child.getNamespaceURI()) || FEEDBACK_NAMESPACE.equals(child.getNamespaceURI()) || PROBLEM_REPORT_NAMESPACE.equals(child.getNamespaceURI()))) {
            String description = Xml.childText(child, "description");
            if (description == null) {
                session.send(error(iq, "modify", "bad-request"));
                return;
            }
            mServer.record(new EvrorenServer.Request(child.getNamespaceURI(), session.getFullJid(), description));
            session.send(result(iq, null, null));

        } else {
            session.send(error(iq, "cancel", "feature-not-implemented"));
        }
    }

    private void registerIq(Session session, Element iq, Element query) {
        String type = Xml.attr(iq, "type");
        Account account = session.getUsername() == null ? null : mAccounts.get(session.getUsername());

        if ("get".equals(type)) {
            StringBuilder sb = new StringBuilder("<query xmlns='" + REGISTER_NAMESPACE + "'>");
            if (account == null) {
                sb.append("<instructions>Choose a username and password.</instructions><username/><password/><email/>");
            } else {
                sb.append("<registered/>");
                sb.append("<username>").append(Xml.escape(account.mUsername)).append("</username>");
                for (Map.Entry<String, String> attribute : account.mAttributes.entrySet()) {
                    sb.append('<').append(attribute.getKey()).append('>').append(Xml.escape(attribute.getValue())).append("</").append(attribute.getKey()).append('>');
                }
            }
            sb.append("</query>");
            session.send(result(iq, null, sb.toString()));
            return;
        }

        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Element field : Xml.children(query)) {
            fields.put(field.getLocalName(), field.getTextContent());
        }

        if (account == null) {
            String username = fields.remove("username");
            String password = fields.remove("password");
            if (fields.containsKey("remove") || username == null || username.isEmpty() || password == null || password.isEmpty()) {
                session.send(error(iq, "modify", "not-acceptable"));

            } else if (createAccount(node(username), password, fields)) {
                session.send(result(iq, null, null));

            } else {
                session.send(error(iq, "cancel", "conflict"));
            }

        } else if (fields.containsKey("remove")) {
            mAccounts.remove(account.mUsername);
            session.send(result(iq, null, null));

        } else {
            fields.remove("username");
            String password = fields.remove("password");
            if (password != null) {
                if (password.isEmpty()) {
                    session.send(error(iq, "modify", "not-acceptable"));
                    return;
                }
                account.mPassword = password;
            }
            account.mAttributes.putAll(fields);
            session.send(result(iq, null, null));
        }
    }

    private void rosterIq(Session session, Element iq, Element query) {
        Account account = mAccounts.get(session.getUsername());

        if ("get".equals(Xml.attr(iq, "type"))) {
            StringBuilder sb = new StringBuilder("<query xmlns='" + ROSTER_NAMESPACE + "'>");
            for (Item item : account.mRoster.values()) {
                item.toXml(sb);
            }
            sb.append("</query>");
            session.send(result(iq, null, sb.toString()));
            return;
        }

        Element element = Xml.child(query, "item");
        String jid = element == null ? null : Xml.attr(element, "jid");
        if (jid == null || jid.indexOf('@') < 0 || bareJid(jid).equals(session.getBareJid())) {
            session.send(error(iq, "modify", "bad-request"));
            return;
        }
        jid = bareJid(jid);

        if ("remove".equals(Xml.attr(element, "subscription"))) {
            Item item = account.mRoster.get(jid);
            if (item == null) {
                session.send(error(iq, "cancel", "item-not-found"));
                return;
            }
            if (item.mSubscription.equals(TO) || item.mSubscription.equals(BOTH) || item.mAsk) {
                unsubscribe(account, jid);
            }
            if (item.mSubscription.equals(FROM) || item.mSubscription.equals(BOTH)) {
                unsubscribed(account, jid);
            }
            account.mRoster.remove(jid);
            item.mSubscription = "remove";
            item.mAsk = false;
            push(account, item);
            session.send(result(iq, null, null));
            return;
        }

        Item item = account.mRoster.get(jid);
        if (item == null) {
            item = new Item(jid);
            account.mRoster.put(jid, item);
        }
        item.mName = Xml.attr(element, "name");
        item.mGroups.clear();
        for (Element group : Xml.children(element)) {
            if ("group".equals(group.getLocalName()) && !group.getTextContent().isEmpty()) {
                item.mGroups.add(group.getTextContent());
            }
        }

        // The push goes out before the result: the client reads the entry right after it.
        push(account, item);
        session.send(result(iq, null, null));
    }

    //
    // Presence
    //

    synchronized void presence(Session session, Element presence) {
        String type = Xml.attr(presence, "type");
        String to = Xml.attr(presence, "to");
        Account account = mAccounts.get(session.getUsername());
        if (account == null) {
            return;
        }

        if ("subscribe".equals(type) || "subscribed".equals(type) || "unsubscribe".equals(type) || "unsubscribed".equals(type)) {
            if (to == null || to.indexOf('@') < 0) {
                return;
            }
            String contact = bareJid(to);
            if ("subscribe".equals(type)) {
                subscribe(account, contact);

            } else if ("subscribed".equals(type)) {
                subscribed(account, contact);

            } else if ("unsubscribe".equals(type)) {
                unsubscribe(account, contact);

            } else {
                unsubscribed(account, contact);
            }

        } else if (type == null || "unavailable".equals(type)) {
            if (to != null) {
                // Directed presence.
                for (Session target : targets(to)) {
                    target.send(Xml.toXml(presence, session.getFullJid(), target.getFullJid(), null));
                }
                return;
            }

            boolean initial = type == null && !session.mAvailable;
            session.mAvailable = type == null;
            session.mPresence = type == null ? Xml.innerXml(presence) : "";
            broadcastPresence(session, type);

            if (initial) {
                // At sign-in: the presences of the contacts, the pending subscription requests and
                // the messages kept while offline.
                for (Item item : account.mRoster.values()) {
                    if (item.mSubscription.equals(TO) || item.mSubscription.equals(BOTH)) {
                        for (Session contact : getSessions(item.mJid)) {
                            if (contact.mAvailable) {
                                session.send(presenceXml(contact.getFullJid(), session.getFullJid(), null, contact.mPresence));
                            }
                        }
                    }
                }
                for (String requester : account.mPendingSubscriptions) {
                    session.send(presenceXml(requester, session.getBareJid(), "subscribe", ""));
                }
                for (String message : account.mOfflineMessages) {
                    session.send(message);
                }
                account.mOfflineMessages.clear();
            }
        }
    }

    /**
     * The user asks to see the contact's presence.
     */
    private void subscribe(Account user, String contact) {
        Account contactAccount = account(contact);
        if (contactAccount == null) {
            deliver(user.bareJid(), presenceXml(contact, user.bareJid(), "unsubscribed", ""));
            return;
        }

        Item item = user.mRoster.get(contact);
        if (item == null) {
            item = new Item(contact);
            user.mRoster.put(contact, item);
        }
        if (!item.mSubscription.equals(TO) && !item.mSubscription.equals(BOTH) && !item.mAsk) {
            item.mAsk = true;
            push(user, item);
        }

        Item reverse = contactAccount.mRoster.get(user.bareJid());
        if (reverse != null && (reverse.mSubscription.equals(FROM) || reverse.mSubscription.equals(BOTH))) {
            // Already approved: answered for the contact.
            subscribed(contactAccount, user.bareJid());
            return;
        }

        contactAccount.mPendingSubscriptions.add(user.bareJid());
        for (Session session : getSessions(contact)) {
            if (session.mAvailable) {
                session.send(presenceXml(user.bareJid(), contact, "subscribe", ""));
            }
        }
    }

    /**
     * The contact approves the user's request: the contact's item gets "from", the user's "to".
     */
    private void subscribed(Account contact, String user) {
        contact.mPendingSubscriptions.remove(user);
        Account userAccount = account(user);
        if (userAccount == null) {
            return;
        }

        Item item = contact.mRoster.get(user);
        if (item == null) {
            item = new Item(user);
            contact.mRoster.put(user, item);
        }
        if (item.mSubscription.equals(NONE) || item.mSubscription.equals(TO)) {
            item.mSubscription = item.mSubscription.equals(NONE) ? FROM : BOTH;
            push(contact, item);
        }

        Item reverse = userAccount.mRoster.get(contact.bareJid());
        if (reverse == null || !reverse.mAsk) {
            return;
        }
        reverse.mAsk = false;
        if (reverse.mSubscription.equals(NONE) || reverse.mSubscription.equals(FROM)) {
            reverse.mSubscription = reverse.mSubscription.equals(NONE) ? TO : BOTH;
        }
        push(userAccount, reverse);
        deliver(user, presenceXml(contact.bareJid(), user, "subscribed", ""));
        for (Session contactSession : getSessions(contact.bareJid())) {
            if (contactSession.mAvailable) {
                for (Session userSession : getSessions(user)) {
                    if (userSession.mAvailable) {
                        userSession.send(presenceXml(contactSession.getFullJid(), userSession.getFullJid(), null, contactSession.mPresence));
                    }
                }
            }
        }
    }

    /**
     * The user no longer wants the contact's presence.
     */
    private void unsubscribe(Account user, String contact) {
        Item item = user.mRoster.get(contact);
        if (item != null && (item.mAsk || item.mSubscription.equals(TO) || item.mSubscription.equals(BOTH))) {
            item.mAsk = false;
            item.mSubscription = item.mSubscription.equals(BOTH) ? FROM : item.mSubscription.equals(TO) ? NONE : item.mSubscription;
            push(user, item);
        }

        Account contactAccount = account(contact);
        if (contactAccount == null) {
            return;
        }
        contactAccount.mPendingSubscriptions.remove(user.bareJid());
        Item reverse = contactAccount.mRoster.get(user.bareJid());
        if (reverse != null && (reverse.mSubscription.equals(FROM) || reverse.mSubscription.equals(BOTH))) {
            reverse.mSubscription = reverse.mSubscription.equals(BOTH) ? TO : NONE;
            push(contactAccount, reverse);
            deliver(contact, presenceXml(user.bareJid(), contact, "unsubscribe", ""));
            sendUnavailable(contact, user.bareJid());
        }
    }

    /**
     * The user refuses or cancels the contact's subscription to the user.
     */
    private void unsubscribed(Account user, String contact) {
        user.mPendingSubscriptions.remove(contact);
        Item item = user.mRoster.get(contact);
        if (item != null && (item.mSubscription.equals(FROM) || item.mSubscription.equals(BOTH))) {
            item.mSubscription = item.mSubscription.equals(BOTH) ? TO : NONE;
            push(user, item);
        }

        Account contactAccount = account(contact);
        if (contactAccount == null) {
            return;
        }
        Item reverse = contactAccount.mRoster.get(user.bareJid());
        if (reverse != null && (reverse.mAsk || reverse.mSubscription.equals(TO) || reverse.mSubscription.equals(BOTH))) {
            reverse.mAsk = false;
            reverse.mSubscription = reverse.mSubscription.equals(BOTH) ? FROM : reverse.mSubscription.equals(TO) ? NONE : reverse.mSubscription;
            push(contactAccount, reverse);
            deliver(contact, presenceXml(user.bareJid(), contact, "unsubscribed", ""));
            sendUnavailable(user.bareJid(), contact);
        }
    }

    /**
     * Sends the unavailable presence of every resource of from to every resource of to.
     */
    private void sendUnavailable(String from, String to) {
        for (Session fromSession : getSessions(from)) {
            if (fromSession.mAvailable) {
                for (Session toSession : getSessions(to)) {
                    toSession.send(presenceXml(fromSession.getFullJid(), toSession.getFullJid(), "unavailable", ""));
                }
            }
        }
    }

    /**
     * Sends a session's presence to the available resources of the contacts subscribed to it.
     */
    private void broadcastPresence(Session session, String type) {
        Account account = mAccounts.get(session.getUsername());
        if (account == null) {
            return;
        }

        for (Item item : account.mRoster.values()) {
            if (item.mSubscription.equals(FROM) || item.mSubscription.equals(BOTH)) {
                for (Session contact : getSessions(item.mJid)) {
                    if (contact.mAvailable) {
                        contact.send(presenceXml(session.getFullJid(), contact.getFullJid(), type, session.mPresence));
                    }
                }
            }
        }
    }

    //
    // Message
    //

    synchronized void message(Session session, Element message) {
        String to = Xml.attr(message, "to");
        if (to == null || to.indexOf('@') < 0) {
            return;
        }

        Account account = account(bareJid(to));
        if (account == null) {
            return;
        }

        // A message for a full JID goes to that resource when it is there, else like one for the
        // bare JID to every available resource; with none, it is kept for the next sign-in.
        Session target = to.indexOf('/') > 0 ? findSession(to) : null;
        if (target != null) {
            target.send(Xml.toXml(message, session.getFullJid(), null, null));
            return;
        }

        boolean delivered = false;
        for (Session resource : getSessions(account.bareJid())) {
            if (resource.mAvailable) {
                resource.send(Xml.toXml(message, session.getFullJid(), null, null));
                delivered = true;
            }
        }

        String type = Xml.attr(message, "type");
        if (!delivered && (type == null || "chat".equals(type) || "normal".equals(type))) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            StringBuilder delay = new StringBuilder("<delay xmlns='urn:xmpp:delay'");
            Xml.attribute(delay, "from", EvrorenServer.DOMAIN);
            Xml.attribute(delay, "stamp", format.format(new Date()));
            delay.append("/>");
            account.mOfflineMessages.add(Xml.toXml(message, session.getFullJid(), null, delay.toString()));
        }
    }

    //
    // Private methods
    //

    private Account account(String bareJid) {
        if (!bareJid.endsWith("@" + EvrorenServer.DOMAIN)) {

            return null;
        }

        return mAccounts.get(node(bareJid));
    }

    private Session findSession(String fullJid) {
        String bare = bareJid(fullJid);
        String resource = fullJid.substring(fullJid.indexOf('/') + 1);
        List<Session> sessions = mSessions.get(bare);
        if (sessions != null) {
            for (Session session : sessions) {
                if (session.getFullJid().equals(bare + "/" + resource)) {

                    return session;
                }
            }
        }

        return null;
    }

    /**
     * The resource of a full JID, or every resource of a bare JID.
     */
    private List<Session> targets(String jid) {
        if (jid.indexOf('/') > 0) {
            List<Session> result = new ArrayList<Session>();
            Session session = findSession(jid);
            if (session != null) {
                result.add(session);
            }

            return result;
        }

        return getSessions(bareJid(jid));
    }

    /**
     * Sends to every resource of a user that has sent its presence.
     */
    private void deliver(String bareJid, String stanza) {
        for (Session session : getSessions(bareJid)) {
            if (session.mAvailable) {
                session.send(stanza);
            }
        }
    }

    /**
     * Sends a roster push of one item to every bound resource of the account.
     */
    private void push(Account account, Item item) {
        for (Session session : getSessions(account.bareJid())) {
            StringBuilder sb = new StringBuilder("<iq type='set'");
            Xml.attribute(sb, "id", "push" + (++mPushId));
            Xml.attribute(sb, "to", session.getFullJid());
            sb.append("><query xmlns='" + ROSTER_NAMESPACE + "'>");
            item.toXml(sb);
            sb.append("</query></iq>");
            session.send(sb.toString());
        }
    }

    private static boolean isElement(Element element, String localName, String namespace) {

        return localName.equals(element.getLocalName()) && namespace.equals(element.getNamespaceURI());
    }

    private static String presenceXml(String from, String to, String type, String inner) {
        StringBuilder sb = new StringBuilder("<presence");
        Xml.attribute(sb, "from", from);
        Xml.attribute(sb, "to", to);
        Xml.attribute(sb, "type", type);
        if (inner == null || inner.isEmpty()) {
            sb.append("/>");
        } else {
            sb.append('>').append(inner).append("</presence>");
        }

        return sb.toString();
    }

    static String result(Element iq, String from, String inner) {
        StringBuilder sb = new StringBuilder("<iq type='result'");
        Xml.attribute(sb, "id", Xml.attr(iq, "id"));
        Xml.attribute(sb, "from", from);
        Xml.attribute(sb, "to", Xml.attr(iq, "from"));
        if (inner == null) {
            sb.append("/>");
        } else {
            sb.append('>').append(inner).append("</iq>");
        }

        return sb.toString();
    }

    static String error(Element iq, String errorType, String condition) {
        StringBuilder sb = new StringBuilder("<iq type='error'");
        Xml.attribute(sb, "id", Xml.attr(iq, "id"));
        Xml.attribute(sb, "from", Xml.attr(iq, "to"));
        Xml.attribute(sb, "to", Xml.attr(iq, "from"));
        sb.append('>');
        Element child = Xml.firstChild(iq);
        if (child != null) {
            sb.append(Xml.toXml(child));
        }
        sb.append("<error");
        Xml.attribute(sb, "code", ERROR_CODES.get(condition));
        Xml.attribute(sb, "type", errorType);
        sb.append("><").append(condition).append(" xmlns='" + STANZAS_NAMESPACE + "'/></error></iq>");

        return sb.toString();
    }

    //
    // Inner classes
    //

    private static class Account {
        final String mUsername;
        String mPassword;
        final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
        String mVCard;
        final Map<String, Item> mRoster = new LinkedHashMap<String, Item>();
        final Set<String> mPendingSubscriptions = new LinkedHashSet<String>();
        final List<String> mOfflineMessages = new ArrayList<String>();

        Account(String username, String password) {
            mUsername = username;
            mPassword = password;
        }

        String bareJid() {

            return mUsername + "@" + EvrorenServer.DOMAIN;
        }
    }

    private static class Item {
        final String mJid;
        String mName;
        final List<String> mGroups = new ArrayList<String>();
        String mSubscription = NONE;
        boolean mAsk;

        Item(String jid) {
            mJid = jid;
        }

        void toXml(StringBuilder sb) {
            sb.append("<item");
            Xml.attribute(sb, "jid", mJid);
            // As in RFC 6121, an item without a name is sent without one.
            Xml.attribute(sb, "name", mName);
            Xml.attribute(sb, "subscription", mSubscription);
            if (mAsk) {
                Xml.attribute(sb, "ask", "subscribe");
            }
            sb.append('>');
            for (String group : mGroups) {
                sb.append("<group>").append(Xml.escape(group)).append("</group>");
            }
            sb.append("</item>");
        }
    }
}
