/*
 * Prints a prize receipt for a sale from a JSON string, using either a Printer or a PrinterManager
 * as chosen by the constructor. Both paths add up the valor of every card in
 * venda.cartao_sorteados, subtract an optional recarga.valor, and print the room, seller, draw,
 * optional kit, the totals and one line per winning card. When a recarga object is present, its
 * JSON is then passed to Venda.imprimirRecarga on the same back end, so a second slip follows the
 * receipt.
 */
package online.ralsaro.pixbingoappweb.controllers;

import com.google.zxing.WriterException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;

import online.ralsaro.pixbingoappweb.PrinterManager;
import online.ralsaro.pixbingoappweb.printer.Printer;
import online.ralsaro.pixbingoappweb.printer.PrinterFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Validacao {
    /**
     * Only one is set per instance. imprimirRecibo prefers printer when both paths are possible.
     */
    private PrinterManager printerManager;
    private Printer printer;

    public Validacao(Printer printer) {
        this.printer = printer;
    }

    public Validacao(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    /**
     * Same accent stripping as in Sorteio: NFD decomposition, then every non-ASCII character is
     * removed.
     */
    private static String removeAccent(final String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * With neither field set, nothing happens.
     */
    public void imprimirRecibo(final String dataRecibo) throws JSONException, IOException {
        if (this.printer != null) {
            this.imprimirReciboDefault(dataRecibo);
        } else if (this.printerManager != null) {
            this.imprimirReciboPositivo(dataRecibo);
        }
    }

    /**
     * An absent or disconnected Printer returns before anything is parsed. In that case the
     * recarga slip is not printed either.
     */
    public void imprimirReciboDefault(final String dataRecibo) throws JSONException, IOException {

        if (this.printer == null) {
            return;
        }

        if(!this.printer.isConnected()) {
            return;
        }

        // venda and its vendedor, sala, sorteio and cartao_sorteados are required and throw
        // JSONException if missing. recarga is optional and is tested with has.
        JSONObject recibo = new JSONObject(dataRecibo);
        JSONObject venda = recibo.getJSONObject("venda");
        JSONObject recarga = null;

        if(recibo.has("recarga")) {
            recarga = recibo.getJSONObject("recarga");
        }

        JSONObject vendedor = venda.getJSONObject("vendedor");
        JSONObject sala = venda.getJSONObject("sala");
        JSONObject sorteio = venda.getJSONObject("sorteio");

        DecimalFormat fmt = new DecimalFormat("R$ ###0.00");
        // Pads ids to six digits, one more than the round slip: 42 gives "000042".
        DecimalFormat fmtSorteio = new DecimalFormat("000000");
        JSONArray cartoes_sorteados = venda.getJSONArray("cartao_sorteados");
        double valor_premio = 0;
        double valor_recarga = 0;

        if(recarga != null) {
            valor_recarga = recarga.getDouble("valor");
        }

        // The prize total is a plain double sum. For example, 0.1 + 0.2 is 0.30000000000000004,
        // which still prints as "R$ 0.30" because of the two-decimal pattern.
        for(int i = 0; i < cartoes_sorteados.length(); i++) {
            JSONObject cartao = cartoes_sorteados.getJSONObject(i);
            valor_premio += cartao.getDouble("valor");
        }

        // Can be negative. Cards of 10.0 and 5.5 against a recarga of 20 give -4.5, which prints
        // as "-R$ 4.50".
        double valor_a_receber = valor_premio - valor_recarga;

        this.printer.start();
        this.printer.reset();
        printer.sendData(new PrinterFormat("--------------------------------\n").build());
        printer.sendData(new PrinterFormat("RECIBO PREMIACAO,\n").setFontLarge().build());
        printer.sendData(new PrinterFormat("--------------------------------\n\n\n").build());

        printer.sendData(new PrinterFormat(removeAccent(sala.getString("nome")) + "\n").setFontLarge().setAlignCenter().build());
        printer.sendData(new PrinterFormat(removeAccent(vendedor.getString("nome")) + "\n\n\n").setFontLarge().setAlignCenter().build());

        this.printer.reset();
        printer.sendData(new PrinterFormat(String.format("SORTEIO: %s\n\n", fmtSorteio.format(sorteio.getInt("id")))).build());
        // A missing or non-numeric kit_id throws JSONException, which is swallowed so the KIT line
        // is simply omitted. A kit_id of zero or below is omitted too.
        try {
            int kit_id = venda.getInt("kit_id");
            if (kit_id > 0) {
                printer.sendData(new PrinterFormat(String.format("KIT: %s\n\n", fmtSorteio.format(venda.getInt("kit_id")))).build());
            }
        }  catch (JSONException e) {
            // kit_id is optional
        }
        printer.sendData(new PrinterFormat(String.format("VALOR PREMIADO: %s\n\n", fmt.format(valor_premio))).build());

        if(recarga != null) {
            printer.sendData(new PrinterFormat(String.format("VALOR RECARGA: %s\n\n", fmt.format(valor_recarga))).build());
        }
        printer.sendData(new PrinterFormat(String.format("VALOR A RECEBER: %s\n\n", fmt.format(valor_a_receber))).build());

        // The card count is padded to two digits: 3 gives "03", and 120 prints in full.
        String qtd = new DecimalFormat("00").format(cartoes_sorteados.length());
        // This header is sent as a raw string, without PrinterFormat.
        this.printer.sendData("-----" + qtd + " CARTOES PREMIADOS ----\n");

        for(int i = 0; i < cartoes_sorteados.length(); i++) {
            JSONObject cartao = cartoes_sorteados.getJSONObject(i);
            // One line per card: padded cartela_id, the premio text as given, and the amount. For
            // example: "000042 - QUADRA - R$ 10.00".
            printer.sendData(new PrinterFormat(String.format("%s - %s - %s\n",
                    fmtSorteio.format(cartao.getInt("cartela_id")),
                    cartao.getString("premio"),
                    fmt.format(cartao.getDouble("valor"))
            )).build());
        }

        this.printer.reset();
        // The receipt job is closed before the recarga slip is printed.
        this.printer.end();

        // The recarga JSON is re-serialised and handed to Venda on the same Printer. A
        // WriterException from it is printed and ignored, while IOException and JSONException
        // propagate to the caller.
        if(recarga != null) {
            try {
                Venda venda_recarga = new Venda(this.printer);
                venda_recarga.imprimirRecarga(recarga.toString());
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * There is no null or connection check. Parsing, totals and kit handling match
     * imprimirReciboDefault, with the lines sent without trailing newlines.
     */
    public void imprimirReciboPositivo(final String dataRecibo) throws JSONException, IOException {


        JSONObject recibo = new JSONObject(dataRecibo);
        JSONObject venda = recibo.getJSONObject("venda");
        JSONObject recarga = null;

        if(recibo.has("recarga")) {
            recarga = recibo.getJSONObject("recarga");
        }

        JSONObject vendedor = venda.getJSONObject("vendedor");
        JSONObject sala = venda.getJSONObject("sala");
        JSONObject sorteio = venda.getJSONObject("sorteio");

        DecimalFormat fmt = new DecimalFormat("R$ ###0.00");
        DecimalFormat fmtSorteio = new DecimalFormat("000000");
        JSONArray cartoes_sorteados = venda.getJSONArray("cartao_sorteados");
        double valor_premio = 0;
        double valor_recarga = 0;

        if(recarga != null) {
            valor_recarga = recarga.getDouble("valor");
        }

        for(int i = 0; i < cartoes_sorteados.length(); i++) {
            JSONObject cartao = cartoes_sorteados.getJSONObject(i);
            valor_premio += cartao.getDouble("valor");
        }

        double valor_a_receber = valor_premio - valor_recarga;

        // The printer is initialised and reset before the first line.
        this.printerManager.printerInit();
        this.printerManager.printerReset();

        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));
        this.printerManager.printTextWithAttributes("RECIBO PREMIACAO,", this.printerManager.formatCenter(40));
        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));

        this.printerManager.printTextWithAttributes(removeAccent(sala.getString("nome")), this.printerManager.formatCenter(25));
        this.printerManager.printTextWithAttributes(removeAccent(vendedor.getString("nome")), this.printerManager.formatCenter(25));

        this.printerManager.printTextWithAttributes(String.format("SORTEIO: %s", fmtSorteio.format(sorteio.getInt("id"))), this.printerManager.format());
        // Catches any Exception, not only JSONException, so any failure here just omits the KIT
        // line.
        try {
            int kit_id = venda.getInt("kit_id");
            if (kit_id > 0) {
                this.printerManager.printTextWithAttributes(String.format("KIT: %s", fmtSorteio.format(venda.getInt("kit_id"))), this.printerManager.format());
            }
        }  catch (Exception e) {
            // kit_id is optional
        }
        this.printerManager.printTextWithAttributes(String.format("VALOR PREMIADO: %s", fmt.format(valor_premio)), this.printerManager.format());

        if(recarga != null) {
            this.printerManager.printTextWithAttributes(String.format("VALOR RECARGA: %s", fmt.format(valor_recarga)), this.printerManager.format());
        }
        this.printerManager.printTextWithAttributes(String.format("VALOR A RECEBER: %s", fmt.format(valor_a_receber)), this.printerManager.format());

        String qtd = new DecimalFormat("00").format(cartoes_sorteados.length());
        this.printerManager.printTextWithAttributes("-----" + qtd + " CARTOES PREMIADOS ----", this.printerManager.format());

        for(int i = 0; i < cartoes_sorteados.length(); i++) {
            JSONObject cartao = cartoes_sorteados.getJSONObject(i);
            this.printerManager.printTextWithAttributes(String.format("%s - %s - %s",
                    fmtSorteio.format(cartao.getInt("cartela_id")),
                    cartao.getString("premio"),
                    fmt.format(cartao.getDouble("valor"))
            ), this.printerManager.format());
        }

        // The receipt ends with a line break and a reset, before any recarga slip starts.
        this.printerManager.printBreakingLine();
        this.printerManager.printerReset();

        if(recarga != null) {
            try {
                // The recarga slip uses the same PrinterManager, so it takes Venda's
                // PrinterManager path.
                Venda venda_recarga = new Venda(this.printerManager);
                venda_recarga.imprimirRecarga(recarga.toString());
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }
}
