package online.ralsaro.pixbingoappweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import online.ralsaro.pixbingoappweb.printer.PrinterFormat;

/** The rules that the receipts rest on, printed through the bridge as the page prints them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

    @Test
    public void saleShowsGridsUnderTenCardsAndAnIdListFromTen() throws Exception {
        Host host = Host.bluetooth();
        String grid = host.print("printVenda", Host.venda(9));
        // the zeros of "valores" are dropped: 15 numbers in three rows
        assertTrue(grid.contains("|01|21|41|61|81|\n"));
        assertTrue(grid.contains("|12|32|52|72|88|\n"));
        assertTrue(grid.contains("|03|23|43|63|83|\n"));
        assertTrue(grid.contains("Cartao: \u001b! 00109"));
        assertFalse(grid.contains("CARTOES"));

        String list = host.print("printVenda", Host.venda(10));
        assertTrue(list.contains("----------10 CARTOES---------\n000101, 000102, 000103, 000104, 000105, 000106, 000107, 000108, 000109, 000110\n"));
        assertFalse(list.contains("|01|"));
    }

    @Test
    public void saleBuyerIsOptional() throws Exception {
        Host host = Host.bluetooth();
        assertTrue(host.print("printVenda", Host.venda(1)).contains(
                "DOADOR: Maria Conceicao\nTELEFONE: 11999990000\nCPF: 123.456.789-00\n"));
        JSONObject withoutBuyer = Host.venda(1);
        withoutBuyer.remove("comprador");
        String printed = host.print("printVenda", withoutBuyer);
        assertTrue(printed.contains("COD VALID: AB12CD"));
        assertFalse(printed.contains("DOADOR"));
    }

    @Test
    public void saleQrRasterDecodesBackToTheSaleLink() throws Exception {
        byte[] printed = Host.bluetooth().print("printVenda", Host.venda(1)).getBytes("ISO-8859-1");
        int at = new String(printed, "ISO-8859-1").indexOf("\u001dv0");
        int widthBytes = (printed[at + 4] & 0xFF) + (printed[at + 5] & 0xFF) * 256;
        int height = (printed[at + 6] & 0xFF) + (printed[at + 7] & 0xFF) * 256;
        int[] pixels = new int[widthBytes * 8 * height];
        for (int i = 0; i < pixels.length; i++) {
            boolean dark = (printed[at + 8 + i / 8] & (0x80 >> (i % 8))) != 0;
            pixels[i] = dark ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(widthBytes * 8, height, pixels)));
        assertEquals("https://server.example/venda/123", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void createdAtIsReadAsUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            assertTrue(Host.bluetooth().print("printCancelamento", Host.venda(1)).endsWith("17/12/2026 12:00:00\u001b@\n\r\n\r\n\r\n\r"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void billingSumsTheDaysAndSaysWhenThereAreNone() throws Exception {
        Host host = Host.bluetooth();
        String printed = host.print("printFaturamento", Host.payload("faturamento"));
        assertTrue(printed.contains("DATA.......: 15/12/2026\nARRECADADO.: R$ 100.00\nPREMIACAO..: -R$ 30.00\nCOMISSAO...: -R$ 10.00\nREPASSE....: R$ 60.00"));
        assertTrue(printed.contains("ARRECADADO.: R$ 150.00\nPREMIACAO..: -R$ 30.00\nCOMISSAO...: -R$ 15.00\nSALDO......: R$ 15.00\nREPASSE....: R$ 105.00"));

        JSONObject empty = new JSONObject(Host.payload("faturamento")).put("relatorio", new JSONArray());
        printed = host.print("printFaturamento", empty);
        assertTrue(printed.contains("\nSEM LANCAMENTOS NESTE PERIODO"));
        assertTrue(printed.contains("ARRECADADO.: R$ 0.00"));
        assertTrue(printed.contains("REPASSE....: R$ 0.00"));
    }

    @Test
    public void prizeLessTopUpWithOptionalKitThenTheTopUpReceipt() throws Exception {
        Host host = Host.bluetooth();
        String printed = host.print("printValidacao", Host.payload("validacao"));
        assertTrue(printed.contains("KIT: 000007\n\nVALOR PREMIADO: R$ 125.00\n\nVALOR RECARGA: R$ 30.00\n\nVALOR A RECEBER: R$ 95.00"));
        assertTrue(printed.indexOf("000102 - CARTELA CHEIA - R$ 100.00") < printed.indexOf("RECARGA DE SALDO"));

        JSONObject recibo = new JSONObject(Host.payload("validacao"));
        recibo.remove("recarga");
        recibo.getJSONObject("venda").remove("kit_id");
        printed = host.print("printValidacao", recibo);
        assertTrue(printed.contains("SORTEIO: 000045\n\nVALOR PREMIADO: R$ 125.00\n\nVALOR A RECEBER: R$ 125.00"));
        assertFalse(printed.contains("RECARGA"));
    }

    @Test
    public void aPayloadMissingARequiredKeyPrintsNothing() throws Exception {
        Host host = Host.bluetooth();
        JSONObject sorteio = new JSONObject(Host.payload("sorteio"));
        sorteio.getJSONObject("mapa_sorteio").getJSONObject("premios").remove("premio3");
        assertEquals("", host.print("printResult", sorteio));
        JSONObject venda = Host.venda(1);
        venda.remove("id");
        assertEquals("", host.print("printVenda", venda));
        JSONObject fatura = new JSONObject(Host.payload("faturamento"));
        fatura.remove("relatorio");
        assertEquals("", host.print("printFaturamento", fatura));
    }

    @Test
    public void nothingIsSentWhileTheBluetoothPrinterIsDisconnected() throws Exception {
        Host host = Host.bluetooth();
        host.controller.pause();
        assertEquals("", host.print("printKit", Host.payload("kit")));
    }

    @Test
    public void formatsWrapEarlierOnes() {
        assertEquals("\u001ba\u0001\u001b! x\u001b!\u0000",
                new PrinterFormat("x").setFontLarge().setAlignCenter().build());
        assertEquals("\u001b!\u0000\u001b!0y\u001b!\u0000\n\r",
                new PrinterFormat("y").setFontExtraLarge().setFontNormal().setNextLine().build());
    }

    @Test
    public void everyPrinterManagerCallReachesTheService() throws Exception {
        Host host = Host.service();
        PrinterManager manager = new PrinterManager(RuntimeEnvironment.getApplication(), () -> { });
        manager.onPrinterStart();
        host.await();
        manager.sendRAWData(new byte[3]);
        manager.printBarCode("123");
        manager.printWrapPaper(2);
        manager.printStepWrapPaper(1);
        manager.upgradePrinter();
        assertTrue(manager.printerPaper());
        assertEquals(30, manager.printerTemperature(host.activity));
        assertEquals("stand-in", manager.getFirmwareVersion());
        assertTrue(host.service.lines().toString().endsWith("sendRAWData 3 bytes, printBarCode 123 1 300 100 true, printText \n, "
                + "printBarCode 123 1 320 100 true, printWrapPaper 2, printStepWrapPaper 1, upgradePrinter]"));
    }
}
