/*
 * Robolectric tests of the connection layer against a BoxStandIn. They cover
 * SocketConnectManager's frame building, checksum and shared server IDs; Sbox connecting and
 * reading master cabinets over IPv4 and IPv6; grid positions from pixel coordinates; secure-mode
 * PIN checks; failure on Nak or silence; the cabinet gain frame; and DataManager.cloneArray1.
 * Every test resets the singletons first. tearDown closes connections through a fresh
 * SocketConnectManager, which reaches those any instance opened because server IDs are shared, and
 * then stops the box. The connect and master helpers build the connections the app's activities
 * make, and masters and grid print the results as compact strings.
 */
package vd.samsung.colorexportled.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BoxStandIn;
import vd.samsung.colorexportled.AppFlow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules connecting and calibrating rest on: frames and routing, master-cabinet replies, grid positions, PIN refusal, Naks and silence, the gain frame, copies. */
@RunWith(RobolectricTestRunner.class)
public class MdcRulesTest {
    private BoxStandIn box;

    @Before
    public void setUp() throws Exception {
        AppFlow.resetSingletons();
    }

    @After
    public void tearDown() {
        new SocketConnectManager().closeSecureMDC();
        if (box != null) box.stop();
    }

    /** The id goes into byte 2 and a fresh checksum last; server IDs are shared by every SocketConnectManager. */
    @Test
    public void frameChecksumAndServerIdRouting() throws Exception {
        // The checksum is the low byte of the sum of all bytes after the first: 0x80 + 0x90 =
        // 0x110, giving 0x10.
        assertEquals(0x10, DataManager.getInstance().getChecksum(new byte[] {0x10, (byte) 0x80, (byte) 0x90}));
        box = BoxStandIn.start(AppFlow.box(3));
        SocketConnectManager a = new SocketConnectManager();
        SocketConnectManager b = new SocketConnectManager();
        // One manager opens the box and the other opens the master at .12; the IDs are both
        // non-negative and differ.
        int boxId = a.connectMDC("127.0.3.1", 1515, 0);
        int masterId = b.connectMDC("127.0.3.12", 1515, 0);
        assertTrue(boxId >= 0 && masterId >= 0 && boxId != masterId);
        // An address where nothing answers gives a negative ID.
        assertTrue(a.connectMDC("127.0.3.99", 1515, 0) < 0);

        // The id and checksum bytes start at zero; each send fills both in place.
        byte[] name = {(byte) 0xAA, 0x67, 0x00, 0x00, 0x00};
        for (int i = 0; i < 2; i++) {   // a second send of the same array gives the same checksum
            // b sends on the ID that a opened, which works only because IDs are shared.
            Result r = b.sendMDCProtocol(name, 1, false, boxId, true);
            // Id 1 lands in byte 2, and the checksum 0x67 + 0x01 + 0x00 = 0x68 goes in the last
            // byte. The second pass gives 0x68 again, so the old checksum is not summed in.
            assertArrayEquals(new byte[] {(byte) 0xAA, 0x67, 0x01, 0x00, 0x68}, name);
            assertEquals('A', r.getIn()[4]);
        }
        // a sends on b's master connection with id 4, and the reply's byte 2 carries that 4.
        Result r = a.sendMDCProtocol(new byte[] {(byte) 0xAA, (byte) 0xD0, 0, 0x01, (byte) 0xC3, 0}, 4, false, masterId, true);
        assertEquals(4, r.getIn()[2]);
        List<String> devices = new ArrayList<>();
        for (BoxStandIn.Frame f : box.frames()) devices.add(f.device());
        // The box logs two frames for itself and one for the master, named ch1, so each ID went to
        // its own host.
        assertEquals(List.of("box", "box", "ch1"), devices);

        a.closeSecureMDC();
        // Closing through a also ends the connection that b uses, so the send returns null.
        assertNull(b.sendNormalMDC(name, name.length, boxId));
    }

    /** Connects an Sbox as ManualInputActivity does and returns what its listener got. */
    private Result connect(Sbox sbox) throws InterruptedException {
        // The queue has room for one message. The copy is needed because the looper recycles the
        // original message once handleMessage returns.
        BlockingQueue<Message> got = new ArrayBlockingQueue<>(1);
        sbox.connectSbox(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        });
        // Waits up to 15 s for the listener; the Result travels under the key "Result" in the
        // message's bundle.
        Message msg = got.poll(15, TimeUnit.SECONDS);
        return (Result) msg.getData().getSerializable("Result");
    }

    private static String masters(Sbox sbox) {
        StringBuilder s = new StringBuilder();
        for (ArrayList<Cabinet> group : sbox.getMasterCabinetArray()) {
            Cabinet c = group.get(0);
            s.append(c.isActiveCabinet() ? c.getIP() : "-").append(' ');
        }
        return s.toString().trim();
    }

    /**
     * One entry per channel in order, unused channels inactive: the IPv4 reply (0x1B 0x84) and the
     * IPv6 one (0xD2 0x60); each active master connects and reports to the listener's looper.
     */
    @Test
    public void masterCabinetRepliesIPv4AndIPv6() throws Exception {
        box = BoxStandIn.start(AppFlow.box(3, "channels.used", "1,3", "master.1", "127.0.3.21", "master.3", "127.0.3.23"));
        Sbox v4 = new Sbox(1);
        v4.setIP("127.0.3.1");
        // Type 1 is a successful connect.
        assertEquals(1, connect(v4).getType());
        assertEquals("- 127.0.3.21 - 127.0.3.23", masters(v4));
        assertEquals("StandInBox", v4.getName());
        List<Boolean> onLooper = new ArrayList<>();   // each master's result, counted on the listener's looper
        v4.getCabinetInfo(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each entry is true only when the callback ran on the main looper and its obj is
                // 1.
                onLooper.add(Looper.myLooper() == Looper.getMainLooper() && (int) msg.obj == 1);
            }
        });
        AppFlow.await("both masters", () -> onLooper.size() == 2, 10000);
        assertEquals(List.of(true, true), onLooper);

        DataManager.getInstance().setIPv6(1);
        Sbox v6 = new Sbox(1);
        v6.setIP("::ffff:127.0.3.1");
        assertEquals(1, connect(v6).getType());
        assertEquals("- 0000:0000:0000:0000:0000:FFFF:7F00:0315 - 0000:0000:0000:0000:0000:FFFF:7F00:0317", masters(v6));
    }

    /** Rows and columns of every active cabinet (channel:ID r,c), after the connect that ManualInputActivity runs. */
    private static String grid() {
        // Prints each active cabinet as channel:ID row,column, e.g. 1:2 2,0.
        StringBuilder s = new StringBuilder();
        ArrayList<ArrayList<Cabinet>> groups = DataManager.getInstance().getSBOX().getMasterCabinetArray();
        for (int ch = 0; ch < groups.size(); ch++) {
            for (Cabinet c : groups.get(ch)) {
                if (c.isActiveCabinet()) s.append(ch).append(':').append(c.getID()).append(' ')
                        .append(c.getRowPosition()).append(',').append(c.getColumnPosition()).append(' ');
            }
        }
        return s.toString().trim();
    }

    /** Pixel position plus the channel offset, divided by the cabinet resolution, then shifted to start at 0. */
    @Test
    public void gridPositionsFromPixelsAndChannelOffsets() throws Exception {
        // model version 0: channel 1 +1080 rows, channel 2 +1920 columns; 320x360 cabinets of 4x3 modules
        box = BoxStandIn.start(AppFlow.box(3, "channels.used", "1,2", "master.2", "127.0.3.13", "cabinets", "2x1",
                "positions.2", "0:360,320:360", "module.type", "3"));
        // Connects the way ManualInputActivity does, filling the DataManager Sbox that grid reads.
        AppFlow.connect("127.0.3.1");
        // Channel 2's cabinets sit at pixel row 360 and columns 0 and 320. Adding 1920 to the
        // columns and dividing by 320 gives columns 6 and 7, and 360 / 360 gives row 1. That is
        // the smallest row, so the shift puts channel 2 at row 0 and channel 1 at row 2.
        assertEquals("1:2 2,0 1:3 2,1 2:2 0,6 2:3 0,7", grid());
        ArrayList<Module> modules = DataManager.getInstance().getSBOX().getMasterCabinetArray().get(1).get(0).getModuleArr();
        // Module type 3 gives 4x3 = 12 modules. With four to a row, the fifth (index 4, ID 5) sits
        // at row 1, column 0.
        assertEquals(12, modules.size());
        Module fifth = modules.get(4);
        assertEquals(5, fifth.getID());
        assertEquals(1, fifth.getRowPosition());
        assertEquals(0, fifth.getColumnPosition());
        // The box is stopped and the singletons reset, so the second model starts from a clean
        // Sbox.
        box.stop();

        // model version 1 (8 channels): channel 1 +1980 columns +2160 rows, channel 3 +1980 columns
        AppFlow.resetSingletons();
        box = BoxStandIn.start(AppFlow.box(3, "model", "T-WALL", "channels.used", "1,3", "master.3", "127.0.3.14", "cabinets", "1x1"));
        AppFlow.connect("127.0.3.1");
        // This model has 8 channels, so there are 8 groups even with only two in use.
        assertEquals(8, DataManager.getInstance().getSBOX().getMasterCabinetArray().size());
        // Both channels share the +1980 column offset, so both start at column 0; channel 1's
        // extra row offset puts it 6 rows down.
        assertEquals("1:2 6,0 3:2 0,0", grid());
    }

    /** Secure mode: a refused PIN is a failed connect (negative server ID); the right one gives TLS replies. */
    @Test
    public void pinRefusal() throws Exception {
        box = BoxStandIn.start(AppFlow.box(3, "secure", "true", "pin", "4821"));
        SocketConnectManager m = new SocketConnectManager();
        // The PIN goes inside the MDCAUTH<<...>> string; a wrong one gives a negative ID.
        assertTrue(m.connectSecureMDC("127.0.3.1", 1515, "MDCAUTH<<1111>>", 0) < 0);
        int id = m.connectSecureMDC("127.0.3.1", 1515, "MDCAUTH<<4821>>", 0);
        assertTrue(id >= 0);
        // The same query as the plain sends, with the third argument true on the secure
        // connection.
        Result r = m.sendMDCProtocol(new byte[] {(byte) 0xAA, 0x67, 0x00, 0x00, 0x00}, 1, true, id, true);
        assertEquals('A', r.getIn()[4]);
    }

    /** A master cabinet on its own connection, as connectMasterCabinet makes it, without the product queries. */
    private static Cabinet master(String ip) {
        // The server ID is negative if the connect failed; no product queries are sent.
        Cabinet c = new Cabinet(true, ip, true);
        c.setServerID(new SocketConnectManager().connectMDC(ip, 1515, 0));
        return c;
    }

    /**
     * A Nak or no answer is a failure: module CC on and off Nak'd are not successes, a Nak'd module
     * gain read is asked again, and a cabinet that never answers its position stays at 0,0.
     */
    @Test
    public void nakAndSilenceAreFailures() throws Exception {
        // The nak and silent settings choose requests that the box refuses or never answers.
        box = BoxStandIn.start(AppFlow.box(3, "nak", "D0/99,D0/92", "silent", "8C/A0"));
        Cabinet master = master("127.0.3.12");
        // Type 0 marks failure; both CC calls return it when refused.
        assertEquals(0, master.setModuleCCON().getType());
        assertEquals(0, master.setModuleCCOFF().getType());
        Module module = new Module(1);
        // The gain read is called twice and fails both times.
        for (int i = 0; i < 2; i++) assertEquals(0, module.getModuleColorGain(master.getServerID(), 2, (byte) 2).getType());
        // With no answer, the position stays at its 0,0 default.
        assertEquals(new Size(0, 0), master.getCabinetPosition(3));
    }

    /** The cabinet gain frame's length byte counts its 20 data bytes, so the cabinet takes the gains. */
    @Test
    public void cabinetGainFrame() throws Exception {
        box = BoxStandIn.start(AppFlow.box(3));
        Cabinet master = master("127.0.3.12");
        master.setRedGain(14000);
        master.setGreenGain(15500);
        master.setBlueGain(16000);
        assertEquals(1, master.setCabinetGain().getType());
        // The box's record of the cabinet gains holds the three values that were sent.
        assertEquals(List.of(14000, 15500, 16000), List.of(box.cabinetGain(1, 2, 0), box.cabinetGain(1, 2, 1), box.cabinetGain(1, 2, 2)));
    }

    /** cloneArray1's copies hold cabinets and modules of their own; the originals stay where they were. */
    @Test
    public void cloneArray1LeavesTheOriginal() {
        // One cabinet with one module in one group is enough to check copying at both levels.
        Cabinet cabinet = new Cabinet(2);
        cabinet.setModuleArr(new ArrayList<>(List.of(new Module(1))));
        ArrayList<ArrayList<Cabinet>> groups = new ArrayList<>();
        groups.add(new ArrayList<>(List.of(cabinet)));
        Sbox sbox = new Sbox(1);
        sbox.setMasterCabinetArray(groups);

        Sbox copy = DataManager.getInstance().cloneArray1(new ArrayList<>(List.of(sbox))).get(0);
        // The original Sbox still holds the very same cabinet object.
        assertSame(cabinet, sbox.getMasterCabinetArray().get(0).get(0));
        Cabinet copied = copy.getMasterCabinetArray().get(0).get(0);
        // The copy has a different cabinet object and a different module object.
        assertNotSame(cabinet, copied);
        assertNotSame(cabinet.getModuleArr().get(0), copied.getModuleArr().get(0));
    }
}
