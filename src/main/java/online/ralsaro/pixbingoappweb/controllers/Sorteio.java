/*
 * Prints the results slip of one bingo round from a JSON string to one of two printer back ends.
 * Whichever constructor is used sets one of the two fields, and imprimir dispatches on them: a
 * Printer goes to imprimirDefault and a PrinterManager to imprimirPositivo. Both paths read the
 * same JSON and print the same layout: round id, time, drawn numbers, the ball of each of three
 * prizes, then each prize's title and its winning cards. They differ only in the output calls.
 * Text goes through removeAccent before printing, and the time goes through getHorario.
 */
package online.ralsaro.pixbingoappweb.controllers;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import online.ralsaro.pixbingoappweb.PrinterManager;
import online.ralsaro.pixbingoappweb.printer.Printer;
import online.ralsaro.pixbingoappweb.printer.PrinterFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sorteio {

    /**
     * Only one of these is set, by the constructor that was used. imprimir checks printer first,
     * so a Printer-built instance always takes the Default layout.
     */
    private PrinterManager printerManager;
    private Printer printer;

    public Sorteio(Printer printer) {
        this.printer = printer;
    }

    public Sorteio(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }


    /**
     * Parses horario as "yyyy-MM-dd HH:mm:ss" and re-renders it with the given pattern. For
     * example, with pattern "HH:mm" an input whose time part is 14:05:09 gives "14:05". On a
     * ParseException the stack trace is printed and null is returned, so callers that format the
     * result print the text "null".
     */
    public String getHorario(String horario, final String format) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormatter = new SimpleDateFormat(format);

        try {
            Date date = formatter.parse(horario);

            return outputFormatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If neither field is set, nothing is parsed or printed.
     */
    public void imprimir(final String dataSorteio) throws IOException, JSONException {
        if (this.printer != null) {
            this.imprimirDefault(dataSorteio);
        } else if (this.printerManager != null) {
            this.imprimirPositivo(dataSorteio);
        }
    }

    /**
     * Returns silently, printing nothing and throwing nothing, when there is no Printer or it
     * reports it is not connected.
     */
    public void imprimirDefault(final String dataSorteio) throws IOException, JSONException {
        if (this.printer == null) {
            return;
        }
        if (!this.printer.isConnected()) {
            return;
        }
        // These lookups throw JSONException before printer.start when mapa_sorteio, premios or any
        // of premio1 to premio3 is missing, so a malformed round never opens a print job.
        JSONObject sorteio = new JSONObject(dataSorteio);
        JSONObject mapa_sorteio = sorteio.getJSONObject("mapa_sorteio");
        JSONObject premios = mapa_sorteio.getJSONObject("premios");
        JSONObject premio1 = premios.getJSONObject("premio1");
        JSONObject premio2 = premios.getJSONObject("premio2");
        JSONObject premio3 = premios.getJSONObject("premio3");
        // Money pattern with at least one integer digit and exactly two decimals. For example, 100
        // gives "R$ 100.00" and 0.5 gives "R$ 0.50". The decimal separator follows the default
        // locale.
        DecimalFormat fmt = new DecimalFormat("R$ ###0.00");
        // Pads ids to at least five digits: 42 gives "00042", while 123456 prints in full.
        DecimalFormat fmtSorteio = new DecimalFormat("00000");

        // start and end bracket the whole slip. A JSONException from a later key lookup, such as a
        // missing bola, title or nome, propagates out before end is reached.
        this.printer.start();
        printer.sendData(new PrinterFormat(String.format("RODADA %s\n", fmtSorteio.format(sorteio.getInt("id")))).setAlignCenter().build());
        printer.sendData(new PrinterFormat(String.format("%s\n\n", this.getHorario(sorteio.getString("horario"), "dd/MM/yyyy HH:mm"))).setAlignCenter().build());

        printer.sendData(new PrinterFormat("NUMEROS SORTEADOS\n").setAlignCenter().build());
        // The drawn numbers are sent exactly as received, and nothing here appends a newline. The
        // separator that follows starts with its own "\n".
        printer.sendData(new PrinterFormat(sorteio.getString("numeros_sorteados")).setAlignLeft().build());

        printer.sendData(new PrinterFormat("\n================================\n").build());

        printer.sendData(new PrinterFormat(
                "BOLA PREMIO 1.....: " + premio1.getString("bola") + "\n" +
                "BOLA PREMIO 2.....: " + premio2.getString("bola") + "\n" +
                "BOLA PREMIO 3.....: " + premio3.getString("bola")
        ).build());

        // Each prize block below prints a title read from the top-level premios object, while
        // balls and winners come from mapa_sorteio.premios, so the input must carry both objects.
        printer.sendData(new PrinterFormat("\n================================\n").build());

        // PREMIO 1
        printer.sendData(new PrinterFormat(this.removeAccent(sorteio.getJSONObject("premios").getJSONObject("premio1").getString("title")) + "\n").setAlignCenter().build());
        JSONArray cartelas_premiadas1 = premio1.getJSONArray("cartelas_premiadas");
        // Each winning card prints two centred lines: the name, then the padded card id and the
        // prize. For example, card 42 with prize 100 prints "00042 - R$ 100.00". An empty
        // cartelas_premiadas prints only the title.
        for (int i = 0; i < cartelas_premiadas1.length(); i++) {
            JSONObject premiada = cartelas_premiadas1.getJSONObject(i);

            printer.sendData(new PrinterFormat(String.format("%s\n", premiada.getString("nome"))).setAlignCenter().build());
            printer.sendData(new PrinterFormat(String.format("%s - %s\n",
                    fmtSorteio.format(premiada.getJSONObject("cartela").getInt("id")),
                    fmt.format(premiada.getDouble("premio"))
            )).setAlignCenter().build());
        }

        printer.sendData(new PrinterFormat("\n================================\n").build());

        // PREMIO 2
        printer.sendData(new PrinterFormat(this.removeAccent(sorteio.getJSONObject("premios").getJSONObject("premio2").getString("title")) + "\n").setAlignCenter().build());
        JSONArray cartelas_premiadas2 = premio2.getJSONArray("cartelas_premiadas");
        for (int i = 0; i < cartelas_premiadas2.length(); i++) {
            JSONObject premiada = cartelas_premiadas2.getJSONObject(i);

            printer.sendData(new PrinterFormat(String.format("%s\n", premiada.getString("nome"))).setAlignCenter().build());
            printer.sendData(new PrinterFormat(String.format("%s - %s\n",
                    fmtSorteio.format(premiada.getJSONObject("cartela").getInt("id")),
                    fmt.format(premiada.getDouble("premio"))
            )).setAlignCenter().build());
        }

        printer.sendData(new PrinterFormat("\n================================\n").build());

        // PREMIO 3
        printer.sendData(new PrinterFormat(this.removeAccent(sorteio.getJSONObject("premios").getJSONObject("premio3").getString("title")) + "\n").setAlignCenter().build());
        JSONArray cartelas_premiadas3 = premio3.getJSONArray("cartelas_premiadas");
        for (int i = 0; i < cartelas_premiadas3.length(); i++) {
            JSONObject premiada = cartelas_premiadas3.getJSONObject(i);

            printer.sendData(new PrinterFormat(String.format("%s\n", premiada.getString("nome"))).setAlignCenter().build());
            printer.sendData(new PrinterFormat(String.format("%s - %s\n",
                    fmtSorteio.format(premiada.getJSONObject("cartela").getInt("id")),
                    fmt.format(premiada.getDouble("premio"))
            )).setAlignCenter().build());
        }

        printer.sendData(new PrinterFormat("\n================================\n").build());

        // Reached only when every lookup above succeeded.
        this.printer.end();
    }

    /**
     * Unlike imprimirDefault, there is no null or connection check. The JSON is parsed first, so
     * malformed input throws JSONException, and only after that does a null printerManager raise
     * NullPointerException.
     */
    public void imprimirPositivo(final String dataSorteio) throws IOException, JSONException {
        JSONObject sorteio = new JSONObject(dataSorteio);
        JSONObject mapa_sorteio = sorteio.getJSONObject("mapa_sorteio");
        JSONObject premios = mapa_sorteio.getJSONObject("premios");
        JSONObject premio1 = premios.getJSONObject("premio1");
        JSONObject premio2 = premios.getJSONObject("premio2");
        JSONObject premio3 = premios.getJSONObject("premio3");
        DecimalFormat fmt = new DecimalFormat("R$ ###0.00");
        DecimalFormat fmtSorteio = new DecimalFormat("00000");

        // The printer is initialised and reset before any text is sent.
        this.printerManager.printerInit();
        this.printerManager.printerReset();
        this.printerManager.printTextWithAttributes(String.format("RODADA %s\n", fmtSorteio.format(sorteio.getInt("id"))), this.printerManager.formatCenter(22));
        this.printerManager.printTextWithAttributes(String.format("%s\n\n", this.getHorario(sorteio.getString("horario"), "dd/MM/yyyy HH:mm")), this.printerManager.formatCenter(22));

        this.printerManager.printTextWithAttributes("NUMEROS SORTEADOS\n", this.printerManager.formatCenter(22));
        // The drawn numbers use the plain format() attributes, while the header lines use
        // formatCenter.
        this.printerManager.printTextWithAttributes(sorteio.getString("numeros_sorteados"), this.printerManager.format());

        // These separators carry no "\n" of their own, unlike the Default path, and are sent with
        // formatCenter(25).
        this.printerManager.printTextWithAttributes("===========================", this.printerManager.formatCenter(25));

        this.printerManager.printTextWithAttributes("BOLA PREMIO 1.....: " + premio1.getString("bola") + "\n" +
                "BOLA PREMIO 2.....: " + premio2.getString("bola") + "\n" +
                "BOLA PREMIO 3.....: " + premio3.getString("bola"), this.printerManager.format());

        this.printerManager.printTextWithAttributes("===========================", this.printerManager.formatCenter(25));

        // PREMIO 1
        this.printerManager.printTextWithAttributes(this.removeAccent(sorteio.getJSONObject("premios").getJSONObject("premio1").getString("title")) + "\n", this.printerManager.formatCenter(22));
        JSONArray cartelas_premiadas1 = premio1.getJSONArray("cartelas_premiadas");
        // Same loop as the Default path, but the name uses formatCenter(25) and the id and amount
        // line uses formatCenter(22).
        for (int i = 0; i < cartelas_premiadas1.length(); i++) {
            JSONObject premiada = cartelas_premiadas1.getJSONObject(i);

            this.printerManager.printTextWithAttributes(String.format("%s\n", premiada.getString("nome")), this.printerManager.formatCenter(25));
            this.printerManager.printTextWithAttributes(String.format("%s - %s\n",
                    fmtSorteio.format(premiada.getJSONObject("cartela").getInt("id")),
                    fmt.format(premiada.getDouble("premio"))
            ), this.printerManager.formatCenter(22));
        }

        this.printerManager.printTextWithAttributes("===========================", this.printerManager.formatCenter(25));

        // PREMIO 2
        this.printerManager.printTextWithAttributes(this.removeAccent(sorteio.getJSONObject("premios").getJSONObject("premio2").getString("title")) + "\n", this.printerManager.formatCenter(22));
        JSONArray cartelas_premiadas2 = premio2.getJSONArray("cartelas_premiadas");
        for (int i = 0; i < cartelas_premiadas2.length(); i++) {
            JSONObject premiada = cartelas_premiadas2.getJSONObject(i);

            this.printerManager.printTextWithAttributes(String.format("%s\n", premiada.getString("nome")), this.printerManager.formatCenter(25));
            this.printerManager.printTextWithAttributes(String.format("%s - %s\n",
                    fmtSorteio.format(premiada.getJSONObject("cartela").getInt("id")),
                    fmt.format(premiada.getDouble("premio"))
            ), this.printerManager.formatCenter(22));
        }

        this.printerManager.printTextWithAttributes("===========================", this.printerManager.formatCenter(25));

        // PREMIO 3
        this.printerManager.printTextWithAttributes(this.removeAccent(sorteio.getJSONObject("premios").getJSONObject("premio3").getString("title")) + "\n", this.printerManager.formatCenter(22));
        JSONArray cartelas_premiadas3 = premio3.getJSONArray("cartelas_premiadas");
        for (int i = 0; i < cartelas_premiadas3.length(); i++) {
            JSONObject premiada = cartelas_premiadas3.getJSONObject(i);

            this.printerManager.printTextWithAttributes(String.format("%s\n", premiada.getString("nome")), this.printerManager.formatCenter(25));
            this.printerManager.printTextWithAttributes(String.format("%s - %s\n",
                    fmtSorteio.format(premiada.getJSONObject("cartela").getInt("id")),
                    fmt.format(premiada.getDouble("premio"))
            ), this.printerManager.formatCenter(22));
        }

        this.printerManager.printTextWithAttributes("===========================", this.printerManager.formatCenter(25));

        // Closes with a line break and a reset. Both are skipped if any lookup above throws.
        this.printerManager.printBreakingLine();
        this.printerManager.printerReset();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * drops every non-ASCII character. For example, "PRÊMIO" becomes "PREMIO". Characters with no
     * ASCII base letter disappear entirely.
     */
    private String removeAccent(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }


}
