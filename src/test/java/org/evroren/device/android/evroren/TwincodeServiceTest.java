/*
 * Exercises the twincode factory, inbound, outbound and switch services end to end against a local
 * EvrorenServer. setUp signs in alice and gives each of her four services an Observer that writes
 * into one shared Events with a prefix naming the service. It then creates a factory named alpha
 * that every test starts from. Tests that need another user start bob as mSecond, whose outbound
 * events go to mSecondEvents, and tearDown stops him only if he was started. Answers are read back
 * by prefixed event name and request id.
 */
package org.evroren.device.android.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The twincode factory, inbound, outbound and switch services through EvrorenContextImpl and the
 * stand-in server's twincode component; the invoking side is a second client as another user. A
 * plain Application: the app's own would configure the SDK first, with the data services off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwincodeServiceTest {

    private EvrorenServer mServer;
    private EvrorenContextImpl mContext;
    private EvrorenImpl mSecond;
    private final DataServiceTestHelper.Events mEvents = new DataServiceTestHelper.Events();
    private final DataServiceTestHelper.Events mSecondEvents = new DataServiceTestHelper.Events();
    /**
     * The factory from setUp, holding its own id and the ids of its inbound, outbound and switch
     * twincodes.
     */
    private TwincodeFactoryService.TwincodeFactory mFactory;

    @Before
    public void setUp() throws Exception {
        mServer = ServerTestHelper.startServer();
        mContext = DataServiceTestHelper.startSignedInContext(new ServerTestHelper.EventObserver(), "alice");
        // One Events serves all four services, so the prefix alone tells which service answered;
        // the same method names, such as onError and onGetTwincode, come from several of them.
        mContext.getTwincodeFactoryService().setServiceObserver(new Observer(mEvents, "factory:"));
        mContext.getTwincodeInboundService().setServiceObserver(new Observer(mEvents, "inbound:"));
        mContext.getTwincodeOutboundService().setServiceObserver(new Observer(mEvents, "outbound:"));
        mContext.getTwincodeSwitchService().setServiceObserver(new Observer(mEvents, "switch:"));

        // Request id 1 is taken here, so the tests number their own requests from 2.
        mContext.getTwincodeFactoryService().createTwincode(1, attributes("name", "alpha"));
        mFactory = (TwincodeFactoryService.TwincodeFactory) mEvents.take("factory:onCreateTwincode", 1);
    }

    @After
    public void tearDown() throws Exception {
        // Only the tests that invoke across users start bob; the others leave mSecond null.
        if (mSecond != null) {
            mSecond.stop();
        }
        mContext.stop();
        mServer.stop();
    }

    /**
     * Checks a factory's facet, attributes and four distinct ids, then follows an update and a
     * delete from the factory to its inbound and outbound twincodes.
     */
    @Test
    public void factoryWithItsTwincodesUpdatedAndDeleted() throws Exception {
        TwincodeFactoryService factory = mContext.getTwincodeFactoryService();
        assertEquals(Twincode.TwincodeFacet.FACTORY, mFactory.getFacet());
        assertEquals("alpha", mFactory.getAttribute("name"));
        // Any two of the ids being equal would shrink the set below 4, so the size of 4 proves
        // every facet has its own id.
        assertEquals(4, new HashSet<>(Arrays.asList(mFactory.getId(), mFactory.getTwincodeInboundId(),
                mFactory.getTwincodeOutboundId(), mFactory.getTwincodeSwitchId())).size());

        // The factory's update reaches its inbound twincode.
        factory.updateTwincode(2, mFactory.getId(), attributes("name", "beta"), null);
        assertEquals("beta", ((Twincode) mEvents.take("factory:onUpdateTwincode", 2)).getAttribute("name"));
        factory.getTwincode(3, mFactory.getId());
        assertEquals("beta", ((Twincode) mEvents.take("factory:onGetTwincode", 3)).getAttribute("name"));
        mContext.getTwincodeInboundService().getTwincode(4, mFactory.getTwincodeInboundId());
        Twincode inbound = (Twincode) mEvents.take("inbound:onGetTwincode", 4);
        assertEquals(Twincode.TwincodeFacet.INBOUND, inbound.getFacet());
        assertEquals("beta", inbound.getAttribute("name"));

        // Deleting the factory also removes its outbound twincode: request 7 gets ITEM_NOT_FOUND
        // through the outbound service.
        factory.deleteTwincode(5, mFactory.getId());
        assertEquals(mFactory.getId(), mEvents.take("factory:onDeleteTwincode", 5));
        factory.getTwincode(6, mFactory.getId());
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mEvents.take("factory:onError", 6));
        mContext.getTwincodeOutboundService().getTwincode(7, mFactory.getTwincodeOutboundId());
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mEvents.take("outbound:onError", 7));
    }

    /**
     * An invocation sent before alice binds the inbound twincode is kept and delivered only when
     * she triggers pending invocations, and not again after she acknowledges it.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void pendingInvocationDeliveredOnTriggerAndAcknowledged() throws Exception {
        TwincodeInboundService inbound = mContext.getTwincodeInboundService();
        mSecond = DataServiceTestHelper.startSecondClient("bob");
        mSecond.getTwincodeOutboundService().setServiceObserver(new Observer(mSecondEvents, "outbound:"));

        // Not bound yet: the invocation waits.
        mSecond.getTwincodeOutboundService().invokeTwincode(2, mFactory.getTwincodeOutboundId(), "ring", attributes("from", "bob"));
        // The invoker gets the invocation id back on its own side; the same id then identifies the
        // delivery and the acknowledgement.
        UUID invocationId = (UUID) mSecondEvents.take("outbound:onInvokeTwincode", 2);
        inbound.bindTwincode(3, mFactory.getTwincodeInboundId());
        assertEquals(mFactory.getTwincodeInboundId(), mEvents.take("inbound:onBindTwincode", 3));
        inbound.triggerPendingInvocations(4);
        // Deliveries are looked up under request id 0; as the assertions below read the array,
        // indexes 2 to 5 hold the invocation id, the inbound id, the action and the attributes.
        Object[] invocation = mEvents.takeEvent("inbound:onInvokeTwincode", 0);
        // The trigger's own completion comes at request id 4, separate from the delivery.
        mEvents.take("inbound:onTriggerPendingInvocations", 4);
        assertEquals(Arrays.asList(invocationId, mFactory.getTwincodeInboundId(), "ring"), Arrays.asList(invocation[2], invocation[3], invocation[4]));
        BaseService.AttributeNameValue attribute = ((List<BaseService.AttributeNameValue>) invocation[5]).get(0);
        assertEquals(Arrays.asList("from", "bob"), Arrays.asList(attribute.name, attribute.value));

        // Acknowledged: no longer pending.
        inbound.acknowledgeInvocation(5, invocationId);
        mEvents.take("inbound:onAcknowledgeInvocation", 5);
        inbound.triggerPendingInvocations(6);
        mEvents.take("inbound:onTriggerPendingInvocations", 6);
        // The second trigger completes at request 6 with no delivery, which shows the
        // acknowledgement removed the invocation from the pending ones.
        assertFalse(mEvents.has("inbound:onInvokeTwincode", 0));
    }

    /**
     * With alice's inbound twincode bound, bob reads the outbound twincode and invokes it, and the
     * invocation reaches alice directly; undeploying then blocks invocation until the twincode is
     * deployed again.
     */
    @Test
    public void invocationOfOutboundReachesBoundInboundSide() throws Exception {
        TwincodeOutboundService outbound = mContext.getTwincodeOutboundService();
        UUID outboundId = mFactory.getTwincodeOutboundId();
        mContext.getTwincodeInboundService().bindTwincode(2, mFactory.getTwincodeInboundId());
        mEvents.take("inbound:onBindTwincode", 2);
        mSecond = DataServiceTestHelper.startSecondClient("bob");
        mSecond.getTwincodeOutboundService().setServiceObserver(new Observer(mSecondEvents, "outbound:"));
        TwincodeOutboundService second = mSecond.getTwincodeOutboundService();

        second.getTwincode(3, outboundId);
        Twincode twincode = (Twincode) mSecondEvents.take("outbound:onGetTwincode", 3);
        assertEquals(Twincode.TwincodeFacet.OUTBOUND, twincode.getFacet());
        // The outbound facet carries the factory's alpha name too.
        assertEquals("alpha", twincode.getAttribute("name"));
        // The peer id is the outbound id followed by the server's outbound twincode domain.
        assertEquals(outboundId + "@twincode-outbound.messaging.example", second.getPeerId(outboundId));
        second.invokeTwincode(4, outboundId, "chat", attributes("text", "hi"));
        UUID invocationId = (UUID) mSecondEvents.take("outbound:onInvokeTwincode", 4);
        Object[] invocation = mEvents.takeEvent("inbound:onInvokeTwincode", 0);
        // Bound already, so the delivery needs no trigger; its invocation id matches the one bob
        // got back.
        assertEquals(Arrays.asList(invocationId, "chat"), Arrays.asList(invocation[2], invocation[4]));

        // Undeployed, it cannot be invoked; deployed again, it can.
        outbound.undeployTwincode(5, outboundId);
        assertEquals(outboundId, mEvents.take("outbound:onUndeployTwincode", 5));
        // Null attributes here, as at request 8, so the only difference between the failing and
        // the succeeding call is the deployment state.
        second.invokeTwincode(6, outboundId, "chat", null);
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mSecondEvents.take("outbound:onError", 6));
        outbound.deployTwincode(7, outboundId);
        assertEquals(outboundId, mEvents.take("outbound:onDeployTwincode", 7));
        second.invokeTwincode(8, outboundId, "chat", null);
        mSecondEvents.take("outbound:onInvokeTwincode", 8);
        // The invocation after redeployment also reaches alice.
        mEvents.takeEvent("inbound:onInvokeTwincode", 0);
    }

    /**
     * Reads the switch twincode, replaces its name with a mode attribute in one update, then
     * undeploys and redeploys it.
     */
    @Test
    public void switchTwincodeUpdatedDeployedAndUndeployed() throws Exception {
        TwincodeSwitchService twincodeSwitch = mContext.getTwincodeSwitchService();
        UUID switchId = mFactory.getTwincodeSwitchId();

        twincodeSwitch.getTwincode(2, switchId);
        Twincode twincode = (Twincode) mEvents.take("switch:onGetTwincode", 2);
        assertEquals(Twincode.TwincodeFacet.SWITCH, twincode.getFacet());
        assertEquals("alpha", twincode.getAttribute("name"));
        // Adds mode=open and removes name in the same call, so afterwards name reads null.
        twincodeSwitch.updateTwincode(3, switchId, attributes("mode", "open"), Collections.singletonList("name"));
        twincode = (Twincode) mEvents.take("switch:onUpdateTwincode", 3);
        assertEquals("open", twincode.getAttribute("mode"));
        assertNull(twincode.getAttribute("name"));
        twincodeSwitch.undeployTwincode(4, switchId);
        assertEquals(switchId, mEvents.take("switch:onUndeployTwincode", 4));
        twincodeSwitch.deployTwincode(5, switchId);
        assertEquals(switchId, mEvents.take("switch:onDeployTwincode", 5));
    }

    //
    // Private methods
    //

    private static List<BaseService.AttributeNameValue> attributes(String name, String value) {

        // The explicit type argument makes the list a List<AttributeNameValue> although its one
        // element is the string subclass.
        return Collections.<BaseService.AttributeNameValue>singletonList(new BaseService.AttributeNameStringValue(name, value));
    }

    //
    // Inner classes
    //

    /**
     * Records the events of one twincode service, their names prefixed with the service's.
     */
    private static class Observer implements TwincodeFactoryService.ServiceObserver, TwincodeInboundService.ServiceObserver,
            TwincodeOutboundService.ServiceObserver, TwincodeSwitchService.ServiceObserver {

        /**
         * Shared by all Observers of one test; the prefix keeps their events apart.
         */
        private final DataServiceTestHelper.Events mEvents;
        private final String mPrefix;

        Observer(DataServiceTestHelper.Events events, String prefix) {
            mEvents = events;
            mPrefix = prefix;
        }

        /**
         * One onError serves all four interfaces, whose callbacks share this signature; only the
         * code is recorded.
         */
        @Override
        public void onError(long requestId, BaseService.ErrorCode errorCode, String errorParameter) {
            mEvents.add(mPrefix + "onError", requestId, errorCode);
        }

        @Override
        public void onCreateTwincode(long requestId, TwincodeFactoryService.TwincodeFactory twincodeFactory) {
            mEvents.add(mPrefix + "onCreateTwincode", requestId, twincodeFactory);
        }

        /**
         * The onGetTwincode, onRefreshTwincode and onUpdateTwincode overloads differ only by
         * parameter type, one per service; whichever one runs, it records the same name after the
         * prefix.
         */
        @Override
        public void onGetTwincode(long requestId, TwincodeFactoryService.TwincodeFactory twincodeFactory) {
            mEvents.add(mPrefix + "onGetTwincode", requestId, twincodeFactory);
        }

        @Override
        public void onRefreshTwincode(long requestId, TwincodeFactoryService.TwincodeFactory twincodeFactory) {
            mEvents.add(mPrefix + "onRefreshTwincode", requestId, twincodeFactory);
        }

        @Override
        public void onUpdateTwincode(long requestId, TwincodeFactoryService.TwincodeFactory twincodeFactory) {
            mEvents.add(mPrefix + "onUpdateTwincode", requestId, twincodeFactory);
        }

        @Override
        public void onDeleteTwincode(long requestId, UUID twincodeFactoryId) {
            mEvents.add(mPrefix + "onDeleteTwincode", requestId, twincodeFactoryId);
        }

        @Override
        public void onGetTwincode(long requestId, TwincodeInboundService.TwincodeInbound twincodeInbound) {
            mEvents.add(mPrefix + "onGetTwincode", requestId, twincodeInbound);
        }

        @Override
        public void onRefreshTwincode(long requestId, TwincodeInboundService.TwincodeInbound twincodeInbound) {
            mEvents.add(mPrefix + "onRefreshTwincode", requestId, twincodeInbound);
        }

        @Override
        public void onUpdateTwincode(long requestId, TwincodeInboundService.TwincodeInbound twincodeInbound) {
            mEvents.add(mPrefix + "onUpdateTwincode", requestId, twincodeInbound);
        }

        @Override
        public void onBindTwincode(long requestId, UUID twincodeInboundId) {
            mEvents.add(mPrefix + "onBindTwincode", requestId, twincodeInboundId);
        }

        @Override
        public void onUnbindTwincode(long requestId, UUID twincodeInboundId) {
            mEvents.add(mPrefix + "onUnbindTwincode", requestId, twincodeInboundId);
        }

        @Override
        public void onInvokeTwincode(long requestId, UUID invocationId, UUID twincodeInboundId, String action,
                                     List<BaseService.AttributeNameValue> attributes) {
            // The inbound delivery keeps all five values, which the invocation tests read by
            // index.
            mEvents.add(mPrefix + "onInvokeTwincode", requestId, invocationId, twincodeInboundId, action, attributes);
        }

        @Override
        public void onAcknowledgeInvocation(long requestId) {
            mEvents.add(mPrefix + "onAcknowledgeInvocation", requestId);
        }

        @Override
        public void onTriggerPendingInvocations(long requestId) {
            mEvents.add(mPrefix + "onTriggerPendingInvocations", requestId);
        }

        @Override
        public void onGetTwincode(long requestId, TwincodeOutboundService.TwincodeOutbound twincodeOutbound) {
            mEvents.add(mPrefix + "onGetTwincode", requestId, twincodeOutbound);
        }

        @Override
        public void onRefreshTwincode(long requestId, TwincodeOutboundService.TwincodeOutbound twincodeOutbound) {
            mEvents.add(mPrefix + "onRefreshTwincode", requestId, twincodeOutbound);
        }

        @Override
        public void onUpdateTwincode(long requestId, TwincodeOutboundService.TwincodeOutbound twincodeOutbound) {
            mEvents.add(mPrefix + "onUpdateTwincode", requestId, twincodeOutbound);
        }

        @Override
        public void onInvokeTwincode(long requestId, UUID invocationId) {
            // The outbound confirmation of an invocation carries only the invocation id.
            mEvents.add(mPrefix + "onInvokeTwincode", requestId, invocationId);
        }

        @Override
        public void onGetTwincode(long requestId, TwincodeSwitchService.TwincodeSwitch twincodeSwitch) {
            mEvents.add(mPrefix + "onGetTwincode", requestId, twincodeSwitch);
        }

        @Override
        public void onRefreshTwincode(long requestId, TwincodeSwitchService.TwincodeSwitch twincodeSwitch) {
            mEvents.add(mPrefix + "onRefreshTwincode", requestId, twincodeSwitch);
        }

        @Override
        public void onUpdateTwincode(long requestId, TwincodeSwitchService.TwincodeSwitch twincodeSwitch) {
            mEvents.add(mPrefix + "onUpdateTwincode", requestId, twincodeSwitch);
        }

        /**
         * This one method receives deploy answers from both the outbound and the switch service,
         * as the tests show, so only the prefix tells them apart; undeploy works the same way.
         */
        @Override
        public void onDeployTwincode(long requestId, UUID twincodeId) {
            mEvents.add(mPrefix + "onDeployTwincode", requestId, twincodeId);
        }

        @Override
        public void onUndeployTwincode(long requestId, UUID twincodeId) {
            mEvents.add(mPrefix + "onUndeployTwincode", requestId, twincodeId);
        }
    }
}
