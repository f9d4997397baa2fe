/*
 * Prints bingo receipts for a sale, a kit, a balance top-up and a sale cancellation, each built
 * from a JSON string and sent to one of two printer back ends. Each public entry point (imprimir,
 * imprimirKit, imprimirRecarga, printCancelamento) checks which field the constructor set. A
 * Printer instance leads to the Default variant, which sends PrinterFormat byte blocks, and a
 * PrinterManager instance leads to the Positivo variant, which sends text with attribute maps.
 * Both variants of a receipt read the same JSON keys and print largely the same sections in the
 * same order. They share the static date helpers, removeAccent and the money pattern, but the
 * Default side turns QR codes into image bytes through qrcode while the Positivo side passes the
 * URL text to printQRCode.
 */
package online.ralsaro.pixbingoappweb.controllers;

import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import online.ralsaro.pixbingoappweb.MainActivity;
import online.ralsaro.pixbingoappweb.PrinterManager;
import online.ralsaro.pixbingoappweb.ThreadPoolManager;
import online.ralsaro.pixbingoappweb.Utils;
import online.ralsaro.pixbingoappweb.printer.Printer;
import online.ralsaro.pixbingoappweb.printer.PrinterFormat;
import online.ralsaro.pixbingoappweb.qrcode.QRCodeEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Venda {

    /**
     * Set only by the PrinterManager constructor; a dispatcher picks the Positivo variant only
     * when this is non-null and printer is null.
     */
    private PrinterManager printerManager;
    /**
     * Set only by the Printer constructor. Every dispatcher checks it first, and the Default
     * variants also need it to report isConnected() before printing.
     */
    private Printer printer;

    /**
     * Each constructor fills one back end and leaves the other null; passing null leaves both
     * null, so every dispatcher then returns without printing.
     */
    public Venda(Printer printer){
        this.printer = printer;
    }

    public Venda(PrinterManager printerManager){
        this.printerManager = printerManager;
    }

    /**
     * Reformats a 'yyyy-MM-dd HH:mm:ss' timestamp into the given pattern. Both formats use the
     * device default time zone, so the clock time is kept: 14:05:00 with 'dd/MM/yyyy HH:mm' keeps
     * '14:05'. On a ParseException it prints the stack trace and returns null, and callers append
     * that result directly.
     */
    public static String getHorario(String horario, String format){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat(format);

        try{
            // DateFormat.parse(String) only needs a leading match, so text after the seconds is
            // ignored rather than rejected.
            return outputFormat.format(inputFormat.parse(horario));
        }catch (ParseException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads a timestamp with milliseconds as UTC and formats it in the device default zone,
     * because outputFormat gets no zone. On a device three hours behind UTC, 15:30:00.000 prints
     * as 12:30:00. A trailing marker such as 'Z' is skipped by the prefix parse, and a parse
     * failure returns null after logging.
     */
    public static String getCreatedAt(String horario, String format){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // Without this line the input would be read in the device zone and the printed time would
        // not be shifted from UTC.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat outputFormat = new SimpleDateFormat(format);

        try{
            return outputFormat.format(inputFormat.parse(horario));
        }catch (ParseException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * NFD splits each accented letter into a base letter plus combining marks, and the regex drops
     * every non-ASCII code point, so 'João Conceição' becomes 'Joao Conceicao'. Characters with no
     * ASCII base letter, such as emoji, vanish entirely.
     */
    private static String removeAccent(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * The qrcodeprint flag is auto-unboxed in both variants, so a null Boolean throws
     * NullPointerException. When neither back end is set, the call returns without printing.
     */
    public void imprimir(String dataVenda, Boolean qrcodeprint) throws JSONException, IOException, WriterException {
        if (printer != null){
            imprimirDefault(dataVenda, qrcodeprint);
        }else if(printerManager != null){
            imprimirPositivo(dataVenda, qrcodeprint);
        }
    }
    /**
     * Prints nothing and throws nothing when the printer is missing or not connected. Parsing and
     * QR generation happen before start(), so malformed JSON or a missing 'id' throws before any
     * data reaches the printer. Keys read after start() throw mid-receipt and skip the closing
     * reset()/end().
     */
    public void imprimirDefault(String dataVenda, Boolean qrcodeprint) throws IOException, JSONException, WriterException {
        if (printer != null && printer.isConnected()){

            // Required keys are id, valor, sorteio_id, vendedor, sala, cartao_vendas, sorteio,
            // codigo and created_at; any missing one throws JSONException. Only comprador is
            // optional.
            JSONObject venda = new JSONObject(dataVenda);
            // 'R$ ' is a literal prefix and the pattern has no grouping, so 1234.5 formats as 'R$
            // 1234.50' and 0.5 as 'R$ 0.50'. The decimal separator comes from the default locale.
            DecimalFormat money = new DecimalFormat("R$ ###0.00");

            byte[] qrcode = null;

            if (qrcodeprint) {
                // The QR encodes an https URL from MainActivity.url and the raw sale id, so id 42
                // gives '.../venda/42' with no padding, unlike the six-digit '000042' printed on
                // the receipt.
                qrcode = qrcode(String.format("https://%s/venda/%d", MainActivity.url, venda.getInt("id")));
            }

            // start() then reset() opens every Default receipt, and reset() then end() closes it;
            // new output belongs between the two pairs.
            this.printer.start();
            this.printer.reset();

            JSONObject vendedor = venda.getJSONObject("vendedor");
            JSONObject sala = venda.getJSONObject("sala");
            JSONArray cartoes = venda.getJSONArray("cartao_vendas");
            JSONObject sorteio = venda.getJSONObject("sorteio");
            // getJSONObject throws when the key is missing or is not an object. The empty catch
            // turns that into null, so the DOADOR block is skipped.
            JSONObject comprador = null;
            try{
                comprador = venda.getJSONObject("comprador");
            }catch (Exception ignore){}

            // Room and seller names are stripped of accents, and so is the buyer's name. Phone and
            // CPF are printed exactly as received.
            this.printer.sendData(new PrinterFormat(removeAccent(sala.getString("nome")) + "\n").setFontLarge().setAlignCenter().build());
            this.printer.sendData(new PrinterFormat(removeAccent(vendedor.getString("nome")) + "\n\n\n").setFontLarge().setAlignCenter().build());

            /**
             * Esse é o Card onde vai conter as informações da doação
             */
            this.printer.sendData(new PrinterFormat("DOACAO: " + new DecimalFormat("000000").format(venda.getInt("id")) + " - " + money.format(venda.getDouble("valor")) + "\nRODADA: " + new DecimalFormat("000000").format(venda.getInt("sorteio_id")) + "\nDATA: " + getHorario(sorteio.getString("horario"), "dd/MM/yyyy HH:mm") + "\n\n").build());
            if (comprador != null){
                this.printer.sendData(new PrinterFormat("DOADOR: " + removeAccent(comprador.getString("nome")) + "\nTELEFONE: " + comprador.getString("telefone") + "\nCPF: " + comprador.getString("cpf") + "\n\n").build());
            }

            /**
             * Essa condição verifica a quantidade de cartões ao receber menos de 10 ele vai exibir o cartão numerado, e ao receber 10 ou mais ele vai exibir apenas a quantidade juntamente com os IDs
             */
            if (cartoes.length() < 10){
                // Each card prints as a header line plus a 5x3 grid framed by dashed lines. At the
                // threshold, 9 cards print 9 grids, while 10 cards switch to the id list below.
                for (int i = 0; i< cartoes.length(); i++){
                    JSONObject cartao = cartoes.getJSONObject(i);
                    // 'valores' is a ';'-separated list. Entries equal to the exact string '0' are
                    // dropped, and every other entry must parse as a number or Float.parseFloat
                    // throws NumberFormatException.
                    String[] valores = cartao.getString("valores").split(";");
                    List<String> numeros = new ArrayList<>();

                    for(String num : valores){
                        if (!num.equals("0")){
                            // Pads to two digits, so '5' becomes '05' and '42' stays '42'. A
                            // fractional value is rounded with DecimalFormat's default HALF_EVEN
                            // mode, so '7.5' prints as '08'.
                            numeros.add(new DecimalFormat("00").format( Float.parseFloat(num) ));
                        }
                    }

                    // The card id is zero-padded to five digits and wrapped in
                    // largeFont()/fontNormal(), so only the id is enlarged; the card price follows
                    // in normal font.
                    this.printer.sendData(new PrinterFormat("Cartao: " + PrinterFormat.largeFont() + new DecimalFormat("00000").format(cartao.getInt("cartela_id")) + PrinterFormat.fontNormal() + "      " + money.format(cartao.getDouble("valor")) + "\n").setFontNormal().build());
                    this.printer.sendData(new PrinterFormat("----------------\n").setFontExtraLarge().build());
                    // The grid reads the kept values in order and needs at least 15 of them; fewer
                    // makes numeros.get throw IndexOutOfBoundsException mid-receipt. Values past
                    // the 15th are not printed.
                    this.printer.sendData(new PrinterFormat(
                            "|" + numeros.get(0) + "|" + numeros.get(1) + "|" + numeros.get(2) + "|" + numeros.get(3) + "|" + numeros.get(4) + "|\n"
                    ).setFontExtraLarge().build());
                    this.printer.sendData(new PrinterFormat("----------------\n").setFontExtraLarge().build());
                    this.printer.sendData(new PrinterFormat(
                            "|" + numeros.get(5) + "|" + numeros.get(6) + "|" + numeros.get(7) + "|" + numeros.get(8) + "|" + numeros.get(9) + "|\n"
                    ).setFontExtraLarge().build());
                    this.printer.sendData(new PrinterFormat("----------------\n").setFontExtraLarge().build());
                    this.printer.sendData(new PrinterFormat(
                            "|" + numeros.get(10) + "|" + numeros.get(11) + "|" + numeros.get(12) + "|" + numeros.get(13) + "|" + numeros.get(14) + "|\n"
                    ).setFontExtraLarge().build());
                    this.printer.sendData(new PrinterFormat("----------------\n  \n").setFontExtraLarge().build());
                }
            }else{
                // With 10 or more cards, only six-digit padded ids are listed, comma separated;
                // cartela ids 7 and 123 give '000007, 000123'.
                List<String> cartaoIDs = new ArrayList<>();

                for (int i = 0; i< cartoes.length(); i++){
                    JSONObject cartao = cartoes.getJSONObject(i);
                    cartaoIDs.add(new DecimalFormat("000000").format(cartao.getInt("cartela_id")));
                }

                String cartoesString = TextUtils.join(", ", cartaoIDs);
                // Since this branch needs at least 10 cards, counts from 10 to 99 print as they
                // are and 100 or more print in full.
                String qtd = new DecimalFormat("00").format(cartoes.length());

                this.printer.sendData("----------" + qtd + " CARTOES---------\n");
                this.printer.sendData(new PrinterFormat(cartoesString + "\n  \n").build());
            }

            /**
             * Essa condição verifica se estão sendo exibidos os QR Codes e os dados do QR Code
             */
            this.printer.sendData(new PrinterFormat("COD VALID: " + venda.getString("codigo") + "\n\n").setAlignCenter().build());
            // The validation code above prints even when no QR was asked for. center() is sent
            // right before the raw QR bytes so that the image is centered.
            if (qrcode != null) {
                this.printer.sendData(PrinterFormat.center());
                this.printer.sendData(qrcode);
            }

            /**
             * Esse é o horario onde a venda foi efetuada no aplicativo
             */
            String horario = getCreatedAt(venda.getString("created_at"), "dd/MM/yyyy HH:mm:ss");

            // The sale creation time, converted from UTC by getCreatedAt, closes the receipt; a
            // parse failure sends the text 'null' here.
            this.printer.sendData(horario + "\n");
            this.printer.reset();
            this.printer.end();

        }
    }
    /**
     * Initialises the PrinterManager, sets speed 6, parses the JSON and reads the top-level
     * objects on the caller's thread, so malformed input throws JSONException before anything is
     * queued. The printing itself is queued on ThreadPoolManager, and this method returns without
     * waiting for it. A JSONException inside the task is rethrown as RuntimeException on the pool
     * thread and never reaches this caller.
     */
    public void imprimirPositivo(String dataVenda, Boolean qrcodeprint) throws JSONException {
        printerManager.printerInit();
        printerManager.setPrinterSpeed(6);

        JSONObject venda = new JSONObject(dataVenda);
        DecimalFormat money = new DecimalFormat("R$ ###0.00");

        String qrcode = null;

        if (qrcodeprint) {
            // No image is built here; the URL text itself goes to printQRCode later.
            qrcode = String.format("https://%s/venda/%d", MainActivity.url, venda.getInt("id"));
        }

        JSONObject vendedor = venda.getJSONObject("vendedor");
        JSONObject sala = venda.getJSONObject("sala");
        JSONArray cartoes = venda.getJSONArray("cartao_vendas");
        JSONObject sorteio = venda.getJSONObject("sorteio");
        JSONObject comprador = null;
        try{
            comprador = venda.getJSONObject("comprador");
        }catch (Exception ignore){}
        // These copies are needed because comprador is reassigned inside the try and qrcode in the
        // if, and a lambda can only capture effectively final variables.
        JSONObject finalComprador = comprador;
        String finalQrcode = qrcode;

        ThreadPoolManager.getInstance().executeTask(() -> {
            try {
                // The sections mirror imprimirDefault, with formatCenter/format attribute maps in
                // place of PrinterFormat font and alignment builders.
                printerManager.printTextWithAttributes(removeAccent(sala.getString("nome")) + "\n", printerManager.formatCenter(32 - 6));
                printerManager.printTextWithAttributes(removeAccent(vendedor.getString("nome")) + "\n\n\n", printerManager.formatCenter(32 - 6));

                /**
                 * Esse é o Card onde vai conter as informações da doação
                 */

                printerManager.printTextWithAttributes(
                        "DOACAO: "
                                + new DecimalFormat("000000").format(venda.getInt("id"))
                                + " - "
                                + money.format(venda.getDouble("valor"))
                                + "\nRODADA: "
                                + new DecimalFormat("000000").format(venda.getInt("sorteio_id"))
                                + "\nDATA: "
                                + getHorario(sorteio.getString("horario"), "dd/MM/yyyy HH:mm")
                                + "\n",
                        printerManager.format()
                );

                if (finalComprador != null) {
                    printerManager
                            .printTextWithAttributes(
                                "DOADOR: "
                                    + removeAccent(finalComprador.getString("nome"))
                                    + "\nTELEFONE: "
                                    + finalComprador.getString("telefone")
                                    + "\nCPF: "
                                    + finalComprador.getString("cpf")
                                    + "\n",
                                    printerManager.format()
                            );
                }

                /**
                 * Essa condição verifica a quantidade de cartões ao receber menos de 10 ele vai exibir o cartão numerado, e ao receber 10 ou mais ele vai exibir apenas a quantidade juntamente com os IDs
                 */
                if (cartoes.length() < 10) {
                    // Same threshold of 10 and same 15-value grid rule as the Default path. A
                    // short card throws IndexOutOfBoundsException, which is not a JSONException,
                    // so it escapes the catch below and ends the task.
                    for (int i = 0; i < cartoes.length(); i++) {
                        JSONObject cartao = cartoes.getJSONObject(i);
                        String[] valores = cartao.getString("valores").split(";");

                        List<String> numeros = new ArrayList<>();

                        for (String num : valores) {
                            if (!num.equals("0")) {
                                numeros.add(new DecimalFormat("00").format(Float.parseFloat(num)));
                            }
                        }

                        // One attribute map is built per card and reused for every dashed line and
                        // grid row of that card.
                        Map<String, Integer> formatNumbers = printerManager.formatCenter(50);

                        // The header prints as two columns, the padded id on the left and the
                        // price aligned right, instead of one line with inline font switches.
                        printerManager.printColumnsTextWithAttributes(
                                new String[]{
                                        "Cartao: " + new DecimalFormat("00000").format(cartao.getInt("cartela_id")),
                                        money.format(cartao.getDouble("valor")),
                                        },
                                Arrays.asList(printerManager.format(32 - 7), printerManager.formatRight(32 - 7))
                        );
                        printerManager.printTextWithAttributes("-----------------------------", formatNumbers);
                        printerManager.printTextWithAttributes(
                                "|" + numeros.get(0) + "|" + numeros.get(1) + "|" + numeros.get(2) + "|" + numeros.get(3) + "|" + numeros.get(4) + "|",
                                formatNumbers
                        );

                        printerManager.printTextWithAttributes("-----------------------------", formatNumbers);
                        printerManager.printTextWithAttributes(
                                "|" + numeros.get(5) + "|" + numeros.get(6) + "|" + numeros.get(7) + "|" + numeros.get(8) + "|" + numeros.get(9) + "|",
                                formatNumbers
                        );
                        printerManager.printTextWithAttributes("-----------------------------", formatNumbers);
                        printerManager.printTextWithAttributes(
                                "|" + numeros.get(10) + "|" + numeros.get(11) + "|" + numeros.get(12) + "|" + numeros.get(13) + "|" + numeros.get(14) + "|",
                                formatNumbers
                        );
                        printerManager.printTextWithAttributes("-----------------------------", formatNumbers);
                    }
                } else {
                    // Same id-list layout as the Default path: six-digit ids joined by ', ' under
                    // a two-digit count.
                    List<String> cartaoIDs = new ArrayList<>();

                    for (int i = 0; i < cartoes.length(); i++) {
                        JSONObject cartao = cartoes.getJSONObject(i);
                        cartaoIDs.add(new DecimalFormat("000000").format(cartao.getInt("cartela_id")));
                    }

                    String cartoesString = TextUtils.join(", ", cartaoIDs);
                    String qtd = new DecimalFormat("00").format(cartoes.length());

                    printerManager.printTextWithAttributes("----------" + qtd + " CARTOES---------\n", printerManager.formatCenter(32 - 6));
                    printerManager.printTextWithAttributes(cartoesString + "\n  \n", printerManager.format());
                }

                /**
                 * Essa condição verifica se estão sendo exibidos os QR Codes e os dados do QR Code
                 */
                printerManager.printTextWithAttributes("COD VALID: " + venda.getString("codigo") + "\n", printerManager.formatCenter(32 - 10));
                // printQRCode gets the https URL text; the validation code line above prints
                // whether or not a QR follows.
                if (finalQrcode != null) {
                    printerManager.printQRCode(finalQrcode);
                }

                /**
                 * Esse é o horario onde a venda foi efetuada no aplicativo
                 */
                String horario = getCreatedAt(venda.getString("created_at"), "dd/MM/yyyy HH:mm:ss");

                // A breaking line and a reset close the receipt, the Positivo counterpart of
                // reset()/end().
                printerManager.printTextWithAttributes(horario + "\n", printerManager.formatCenter(32 - 10));
                printerManager.printBreakingLine();
                printerManager.printerReset();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Same dispatch as imprimir. Kit receipts always carry a QR code, so there is no flag.
     */
    public void imprimirKit(String dataKit) throws JSONException, IOException, WriterException {
        if (printer != null){
            imprimirKitDefault(dataKit);
        }else if (printerManager != null){
            imprimirKitPositivo(dataKit);
        }
    }
    /**
     * Builds the QR image for the kit path before start(), so a missing 'id' throws with nothing
     * sent. It then prints the header, room, seller, kit id, buyer name and balance, QR, access
     * link and code, creation time and a warning. The buyer name is not passed through
     * removeAccent.
     */
    public void imprimirKitDefault(String dataKit) throws IOException, JSONException, WriterException {
        if (printer != null && printer.isConnected()){
            JSONObject kit = new JSONObject(dataKit);
            DecimalFormat money = new DecimalFormat("R$ ###0.00");

            byte[] qrcode = qrcode(String.format("https://%s/kit/%d", MainActivity.url, kit.getInt("id")));

            this.printer.start();
            this.printer.reset();

            JSONObject vendedor = kit.getJSONObject("vendedor");
            JSONObject sala = kit.getJSONObject("sala");

            this.printer.sendData(new PrinterFormat("--------------------------------\n").build());

            this.printer.sendData(new PrinterFormat("KIT\n").setFontLarge().setAlignCenter().build());
            this.printer.sendData(new PrinterFormat("--------------------------------\n\n\n").build());

            this.printer.sendData(new PrinterFormat(removeAccent(sala.getString("nome")) + "\n").setAlignCenter().build());
            this.printer.sendData(new PrinterFormat(removeAccent(vendedor.getString("nome")) + "\n\n\n").setAlignCenter().build());
            this.printer.sendData(new PrinterFormat("KIT ID: "+new DecimalFormat("000000").format(kit.getInt("id"))+"\nNOME COMPRADOR: "+kit.getString("nome_comprador")+"\nSALDO: "+money.format(kit.getDouble("saldo"))+"\n\n").build());
            this.printer.sendData(PrinterFormat.center());
            this.printer.sendData(qrcode);
            this.printer.sendData(new PrinterFormat(String.format("LINK ACESSO: %s/kit/%d\n",MainActivity.url, kit.getInt("id"))).setAlignCenter().build());
            this.printer.sendData(new PrinterFormat("COD ACESSO: "+kit.getString("codigo_acesso")+"\n\n").setAlignCenter().build());

            String horario = getCreatedAt(kit.getString("created_at"), "dd/MM/yyyy HH:mm:ss");
            this.printer.sendData(horario + "\n");

            this.printer.sendData(new PrinterFormat("--------------------------------\n").setAlignCenter().build());
            this.printer.sendData(new PrinterFormat("ATENCAO!!!\n").setAlignCenter().build());
            this.printer.sendData(new PrinterFormat("--------------------------------\n\n").setAlignCenter().build());
            this.printer.sendData(new PrinterFormat("NAO DESCARTE ESTE PAPEL, ELE E A UNICA GARANTIA DE ACESSO AO KIT PELO CELULAR E AO RECEBIMENTO DO PREMIO").setAlignCenter().build());

            this.printer.reset();
            this.printer.end();
        }
    }
    /**
     * Not queued on ThreadPoolManager and not gated by any connection check. All printerManager
     * calls run on the caller's thread in order, and JSON errors reach the caller directly,
     * possibly after some lines have already been sent.
     */
    public void imprimirKitPositivo(String dataKit) throws IOException, JSONException, WriterException {
        JSONObject kit = new JSONObject(dataKit);
        DecimalFormat money = new DecimalFormat("R$ ###0.00");

        // printerInit then printerReset opens the Positivo kit, top-up and cancellation receipts;
        // printBreakingLine then printerReset closes them.
        this.printerManager.printerInit();
        this.printerManager.printerReset();

        JSONObject vendedor = kit.getJSONObject("vendedor");
        JSONObject sala = kit.getJSONObject("sala");

        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));

        this.printerManager.printTextWithAttributes("KIT", this.printerManager.formatCenter((int) (32*1.25)));
        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));
        this.printerManager.printTextWithAttributes("\n\n\n", this.printerManager.format());

        this.printerManager.printTextWithAttributes(removeAccent(sala.getString("nome")) + "\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes(removeAccent(vendedor.getString("nome")) + "\n\n\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes(
                "KIT ID: "
                        + new DecimalFormat("000000").format(kit.getInt("id"))
                        + "\nNOME COMPRADOR: "
                        + kit.getString("nome_comprador")
                        + "\nSALDO: "
                        + money.format(kit.getDouble("saldo"))
                        + "\n\n",
                this.printerManager.format()
        );
        // printQRCode gets the https URL, and the link line after it prints the same path without
        // the scheme.
        this.printerManager.printQRCode(String.format("https://%s/kit/%d", MainActivity.url, kit.getInt("id")));
        this.printerManager.printTextWithAttributes(
                String.format("LINK ACESSO: %s/kit/%d\n",MainActivity.url, kit.getInt("id")),
                this.printerManager.formatCenter(32 - 10)
        );
        this.printerManager.printTextWithAttributes(
                "COD ACESSO: "+kit.getString("codigo_acesso")+"\n\n",
                this.printerManager.formatCenter(32 - 10)
        );

        String horario = getCreatedAt(kit.getString("created_at"), "dd/MM/yyyy HH:mm:ss");

        this.printerManager.printTextWithAttributes(horario + "\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));
        this.printerManager.printTextWithAttributes("ATENCAO!!!\n", this.printerManager.formatCenter(30));
        this.printerManager.printTextWithAttributes("-----------------------------\n\n", this.printerManager.formatCenter(50));
        this.printerManager.printTextWithAttributes("NAO DESCARTE ESTE PAPEL, ELE E A UNICA GARANTIA DE ACESSO AO KIT PELO CELULAR E AO RECEBIMENTO DO PREMIO", this.printerManager.formatCenter(22));

        this.printerManager.printBreakingLine();
        this.printerManager.printerReset();
    }

    /**
     * Same dispatch as imprimir, with no QR flag because top-up receipts always print one.
     */
    public void imprimirRecarga(String dataRecarga) throws JSONException, IOException, WriterException {
        if (printer != null){
            imprimirRecargaDefault(dataRecarga);
        }else if (printerManager != null){
            imprimirRecargaPositivo(dataRecarga);
        }
    }
    /**
     * The QR URL uses the top-level 'kit_id', while the printed link, kit id and access code come
     * from the nested 'kit' object. Both must be present, or getInt/getJSONObject throws.
     */
    public void imprimirRecargaDefault(String dataRecarga) throws JSONException, IOException, WriterException {
        if (printer != null && printer.isConnected()){
            JSONObject recarga = new JSONObject(dataRecarga);
            DecimalFormat money = new DecimalFormat("R$ ###0.00");

            // The QR is built before start(), so a missing 'kit_id' throws before anything is
            // sent.
            byte[] qrcode = qrcode(String.format("https://%s/kit/%d", MainActivity.url, recarga.getInt("kit_id")));

            this.printer.start();
            this.printer.reset();

            JSONObject vendedor = recarga.getJSONObject("vendedor");
            JSONObject sala = recarga.getJSONObject("sala");
            JSONObject kit = recarga.getJSONObject("kit");

            this.printer.sendData(new PrinterFormat("--------------------------------\n").build());

            this.printer.sendData(new PrinterFormat("RECARGA DE SALDO\n").setFontLarge().build());
            this.printer.sendData(new PrinterFormat("--------------------------------\n\n\n").build());

            this.printer.sendData(new PrinterFormat(removeAccent(sala.getString("nome")) + "\n").setAlignCenter().build());
            this.printer.sendData(new PrinterFormat(removeAccent(vendedor.getString("nome")) + "\n\n\n").setAlignCenter().build());
            // The amount printed is the top-up's own 'valor', not a kit balance.
            this.printer.sendData(new PrinterFormat("KIT ID: "+new DecimalFormat("000000").format(kit.getInt("id"))+"\nVALOR RECARGA: "+money.format(recarga.getDouble("valor"))+"\n\n").build());
            this.printer.sendData(PrinterFormat.center());
            this.printer.sendData(qrcode);
            this.printer.sendData(new PrinterFormat(String.format("LINK: %s/kit/%d\n",MainActivity.url, kit.getInt("id"))).setAlignCenter().build());
            this.printer.sendData(new PrinterFormat("COD ACESSO: "+kit.getString("codigo_acesso")+"\n\n").setAlignCenter().build());

            String horario = getCreatedAt(recarga.getString("created_at"), "dd/MM/yyyy HH:mm:ss");
            this.printer.sendData(horario + "\n");

            this.printer.reset();
            this.printer.end();
        }
    }
    /**
     * Runs on the caller's thread like imprimirKitPositivo. The printed QR comes from printQRCode
     * using the nested kit id.
     */
    public void imprimirRecargaPositivo(String dataRecarga) throws JSONException, IOException, WriterException {
        JSONObject recarga = new JSONObject(dataRecarga);
        DecimalFormat money = new DecimalFormat("R$ ###0.00");

        qrcode(String.format("https://%s/kit/%d", MainActivity.url, recarga.getInt("kit_id")));

        this.printerManager.printerInit();
        this.printerManager.printerReset();

        JSONObject vendedor = recarga.getJSONObject("vendedor");
        JSONObject sala = recarga.getJSONObject("sala");
        JSONObject kit = recarga.getJSONObject("kit");

        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));

        this.printerManager.printTextWithAttributes("RECARGA DE SALDO\n", this.printerManager.formatCenter((int) (32*1.25)));
        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));

        this.printerManager.printTextWithAttributes(removeAccent(sala.getString("nome")) + "\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes(removeAccent(vendedor.getString("nome")) + "\n\n\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes(
                "KIT ID: "
                        + new DecimalFormat("000000").format(kit.getInt("id"))
                        + "\nVALOR RECARGA: "
                        + money.format(recarga.getDouble("valor"))
                        + "\n\n",
                this.printerManager.format()
        );
        this.printerManager.printQRCode(String.format("https://%s/kit/%d", MainActivity.url, kit.getInt("id")));
        this.printerManager.printTextWithAttributes(String.format("LINK: %s/kit/%d\n",MainActivity.url, kit.getInt("id")), this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes("COD ACESSO: "+kit.getString("codigo_acesso")+"\n\n", this.printerManager.formatCenter(32 - 10));

        String horario = getCreatedAt(recarga.getString("created_at"), "dd/MM/yyyy HH:mm:ss");
        this.printerManager.printTextWithAttributes(horario + "\n", this.printerManager.formatCenter(32 - 10));

        this.printerManager.printBreakingLine();
        this.printerManager.printerReset();
    }

    /**
     * Cancellation receipts print no QR, so only IOException and JSONException can escape.
     */
    public void printCancelamento(String dataVenda) throws IOException, JSONException {
        if (printer != null){
            printCancelamentoDefault(dataVenda);
        }else if (printerManager != null){
            printCancelamentoPositivo(dataVenda);
        }
    }
    /**
     * Unlike the sale receipt, every card is listed by id whatever the count, with no grid, buyer
     * or draw-date section. The time printed is the sale's own 'created_at', converted from UTC.
     */
    public void printCancelamentoDefault(String dataVenda) throws IOException, JSONException {
        if (printer != null && printer.isConnected()){
            JSONObject venda = new JSONObject(dataVenda);

            JSONObject vendedor = venda.getJSONObject("vendedor");
            JSONObject sala = venda.getJSONObject("sala");
            JSONArray cartoes = venda.getJSONArray("cartao_vendas");

            DecimalFormat money = new DecimalFormat("R$ ###0.00");

            this.printer.start();
            this.printer.reset();

            this.printer.sendData(new PrinterFormat("----------------\nCANCELAMENTO\n----------------\n").setFontExtraLarge().setAlignCenter().build());

            this.printer.sendData(new PrinterFormat(removeAccent(sala.getString("nome")) + "\n").setFontLarge().setAlignCenter().build());
            this.printer.sendData(new PrinterFormat(removeAccent(vendedor.getString("nome")) + "\n\n").setFontLarge().setAlignCenter().build());

            this.printer.sendData(new PrinterFormat("VENDA: "+new DecimalFormat("000000").format(venda.getInt("id"))+"\nVALOR: "+money.format(venda.getDouble("valor"))+"\nRODADA: "+new DecimalFormat("000000").format(venda.getInt("sorteio_id"))+"\n\n").setFontLarge().build());

            List<String> cartaoIDs = new ArrayList<>();
            for (int i = 0; i< cartoes.length(); i++){
                JSONObject cartao = cartoes.getJSONObject(i);
                cartaoIDs.add(new DecimalFormat("000000").format(cartao.getInt("cartela_id")));
            }

            String ids = TextUtils.join(", ", cartaoIDs);
            // Pads the count to two digits, so 3 cards print '03 CARTOES CANCELADOS'. An empty
            // 'cartao_vendas' prints '00' followed by an empty id line.
            String qtd = new DecimalFormat("00").format(cartoes.length());

            this.printer.sendData(new PrinterFormat(qtd+" CARTOES CANCELADOS\n").setAlignCenter().build());
            this.printer.sendData(new PrinterFormat(ids+"\n").build());

            this.printer.sendData(new PrinterFormat("----------------\n").setFontExtraLarge().build());

            String horario = getCreatedAt(venda.getString("created_at"), "dd/MM/yyyy HH:mm:ss");
            // The time is sent without a trailing newline, right before the closing reset()/end().
            this.printer.sendData(new PrinterFormat(horario).build());

            this.printer.reset();
            this.printer.end();
        }
    }
    /**
     * Synchronous, like the other Positivo receipts apart from imprimirPositivo, with the same
     * sections as printCancelamentoDefault and attribute maps in place of font sizes.
     */
    public void printCancelamentoPositivo(String dataVenda) throws JSONException {
        JSONObject venda = new JSONObject(dataVenda);

        JSONObject vendedor = venda.getJSONObject("vendedor");
        JSONObject sala = venda.getJSONObject("sala");
        JSONArray cartoes = venda.getJSONArray("cartao_vendas");

        DecimalFormat money = new DecimalFormat("R$ ###0.00");

        this.printerManager.printerInit();
        this.printerManager.printerReset();

        this.printerManager.printTextWithAttributes("-----------------------------\nCANCELAMENTO\n-----------------------------\n", this.printerManager.formatCenter((int) (32*1.25)));

        this.printerManager.printTextWithAttributes(removeAccent(sala.getString("nome")) + "\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes(removeAccent(vendedor.getString("nome")) + "\n\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printTextWithAttributes(
                "VENDA: "
                        + new DecimalFormat("000000").format(venda.getInt("id"))
                        +"\nVALOR: "
                        + money.format(venda.getDouble("valor"))
                        +"\nRODADA: "
                        +new DecimalFormat("000000").format(venda.getInt("sorteio_id"))
                        +"\n\n",
                this.printerManager.format()
        );

        List<String> cartaoIDs = new ArrayList<>();
        for (int i = 0; i< cartoes.length(); i++){
            JSONObject cartao = cartoes.getJSONObject(i);
            cartaoIDs.add(new DecimalFormat("000000").format(cartao.getInt("cartela_id")));
        }

        String ids = TextUtils.join(", ", cartaoIDs);
        String qtd = new DecimalFormat("00").format(cartoes.length());

        this.printerManager.printTextWithAttributes(qtd+" CARTOES CANCELADOS\n", this.printerManager.formatCenter(25));
        this.printerManager.printTextWithAttributes(ids+"\n", this.printerManager.format());

        this.printerManager.printTextWithAttributes("-----------------------------", this.printerManager.formatCenter(50));

        String horario = getCreatedAt(venda.getString("created_at"), "dd/MM/yyyy HH:mm:ss");

        this.printerManager.printTextWithAttributes(horario + "\n", this.printerManager.formatCenter(32 - 10));
        this.printerManager.printBreakingLine();
        this.printerManager.printerReset();
    }

    /**
     * Encodes the text as a QR bitmap through QRCodeEncoder and converts it to printer bytes with
     * Utils.decodeBitmap. A WriterException from encoding propagates, which is why every
     * QR-building caller declares it; Default callers invoke this before start(), so such a
     * failure leaves the printer untouched.
     */
    public byte[] qrcode(String data) throws WriterException {
        return Utils.decodeBitmap(new QRCodeEncoder(data, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 250).encodeAsBitmap());
    }
}
