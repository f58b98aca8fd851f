package com.galritro.apac.tracking;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A test of the app as a device runs it, with the server's side of the local broker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostedApp.class)
public abstract class AppTest {
    protected AppHost host;
    protected Broker broker;

    @Before
    public void startHost() throws Exception {
        host = new AppHost(false);
        broker = new Broker(AppHost.IMEI);
    }

    @After
    public void stopHost() throws Exception {
        host.close();
        broker.close();
    }
}
