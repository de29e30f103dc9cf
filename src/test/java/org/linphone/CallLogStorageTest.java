/*
 * Robolectric test of one round trip through the call log storage. A missed call is added and read
 * back to get its stored row, then marked read and passed to updateCall. A second read must still
 * hold exactly one row, with that same id, now marked read.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelterel.sipsdk.SipCallLogItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallLogStorageTest {

    @Test
    public void updateCallChangesTheStoredRow() {
        CallLogStorage storage = new CallLogStorage(RuntimeEnvironment.getApplication());
        SipCallLogItem item = new SipCallLogItem();
        item.from = "5551234";
        item.to = "91234567";
        item.status = SipCallLogItem.CALLSTATUS_MISSED;
        storage.addCall(item);
        // Reading the call back gives the item as stored, with the id that the updated row is
        // checked against below.
        item = storage.getCalls().get(0);
        item.read = true;
        storage.updateCall(item);
        List<SipCallLogItem> calls = storage.getCalls();
        assertEquals(1, calls.size());
        assertEquals(item.id, calls.get(0).id);
        assertTrue(calls.get(0).read);
        storage.close();
    }
}
