package online.ralsaro.pixbingoappweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheServerPageWithTheBridge() throws Exception {
        Host host = Host.bluetooth();
        assertEquals("https://server.example:30000", shadowOf(host.webView()).getLastLoadedUrl());
        assertTrue(host.bridge() != null);
    }

    @Test
    public void printVendaReachesTheBluetoothPrinter() throws Exception {
        Host host = Host.bluetooth();
        host.bridge().printVenda(Host.payload("venda"));
        host.await();
        System.out.println(host.printed());
        assertTrue(host.printed().contains("COD VALID: AB12CD"));
    }

    @Test
    public void printVendaReachesTheService() throws Exception {
        Host host = Host.service();
        host.bridge().printVenda(Host.payload("venda"));
        host.await();
        System.out.println(host.service.lines());
        assertTrue(host.service.lines().toString().contains("COD VALID: AB12CD"));
    }
}
