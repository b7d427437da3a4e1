package org.pelnevel.pelnevel;

import static org.junit.Assert.assertTrue;

import com.pelnevel.appanalyzer.BackendRun;
import com.pelnevel.appanalyzer.PelnevelSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbVersionQueryTest {

    @Test
    public void replyCarriesTheDatabaseVersionToTheAppsReceiver() throws Exception {
        BackendRun run = TicketTest.launchApp("key-db");
        // the version is known once the service has created its database; ask until then
        BackendRun.await("a database version in the reply", () -> {
            PelnevelSDK.queryDBVersion(run.app);
            run.deliver();
            return PelnevelSDKBroadcastReceiver.pelnevelSDKDBVersion > 0;
        });
        assertTrue("the version the app's database helper needs", PelnevelSDKDatabaseHelper.databaseReady(run.app));
    }
}
