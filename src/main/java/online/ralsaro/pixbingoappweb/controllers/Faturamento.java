/*
 * Turns a billing JSON string into a printed receipt. recibo writes PrinterFormat blocks through a
 * Printer, and reciboPositivo writes text with attribute maps through a PrinterManager. Each
 * constructor sets only one of the two, so an instance works only with the matching method. Both
 * methods read the same fields: a header with the invoice details, one block per entry of the
 * relatorio array with its net repasse, then the summed totals. The static helpers reformat the
 * date strings found in the JSON.
 */
package online.ralsaro.pixbingoappweb.controllers;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import online.ralsaro.pixbingoappweb.PrinterManager;
import online.ralsaro.pixbingoappweb.printer.Printer;
import online.ralsaro.pixbingoappweb.printer.PrinterFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Faturamento {
    /**
     * Set only by the Printer constructor. recibo prints nothing when it is null.
     */
    private Printer printer;

    /**
     * Set only by the PrinterManager constructor, and reciboPositivo needs it.
     */
    private PrinterManager printerManager;

    public Faturamento(Printer printer) {
        this.printer = printer;
    }

    public Faturamento(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss timestamp and renders it with the given pattern. Returns null
     * if parsing fails. SimpleDateFormat.parse reads only a valid leading part, so any trailing
     * text is ignored.
     */
    public static String getHorario(final String data, final String formatoRetorno) {
        final SimpleDateFormat formatoOriginal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat formatarHorario = new SimpleDateFormat(formatoRetorno);

        String horario = null;

        try {
            horario = formatarHorario.format(formatoOriginal.parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return horario;
    }

    /**
     * Works like getHorario but for date-only yyyy-MM-dd input. A value with a time suffix still
     * parses, because only the leading date is read.
     */
    public static String getData(final String data, final String formatoRetorno) {
        final SimpleDateFormat formatoOriginal = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat formatar = new SimpleDateFormat(formatoRetorno);

        String novaData = null;

        try {
            novaData = formatar.format(formatoOriginal.parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return novaData;
    }

    /**
     * relatorio must be an array, and each entry needs numeric valor, sorteado and comissao plus a
     * data string. The entry fields are read inside the loop after the header has been sent. A
     * missing key there throws JSONException partway through, leaving a partial receipt.
     */
    public void recibo(String faturamentoData) throws IOException, JSONException {
        JSONObject fatura = new JSONObject(faturamentoData);

        JSONArray relatorio = fatura.getJSONArray("relatorio");

        PrinterFormat printFormat = null;


        // Nothing is printed, and nothing is reported, if no printer is set or the printer says it
        // is not connected.
        if (this.printer != null && this.printer.isConnected()) {
            //Foi alinhado e colocado em modo de fonte grande. Atenção para separar as palavras usando o quebra de linha antes da primeira letra da linha do cupom.
            printFormat = new PrinterFormat("TRANSACAO\nEFETUADA\n").setFontLarge().setAlignCenter();

            this.printer.sendData(printFormat.build());

            // Money pattern: 1234.5 prints as R$ 1234.50, with the decimal separator taken from
            // the default locale. A negative value gets a minus sign before R$.
            DecimalFormat dec = new DecimalFormat("R$ ###0.00");


            //Regular a impressão
            printer.reset();

            // The id is zero-padded to six digits, so 42 prints as 000042.
            printFormat = new PrinterFormat(
                "\n" +
                "FATURA: " + new DecimalFormat("000000").format(fatura.getInt("id")) +
                "\nDATA: " + Faturamento.getHorario(fatura.getString("created_at"), "dd/MM/yyyy HH:mm") +
                "\nCLIENTE: " + fatura.getString("nome_vendedor") +
                "\nCOBRADOR: " + fatura.getString("nome_cobrador") +
                "\nVALOR DEVIDO: " + dec.format(fatura.getDouble("valor_devido")) +
                "\nVALOR PAGO..: " + dec.format(fatura.getDouble("valor_pago")) +
                "\nNOVO SALDO..: " + dec.format(fatura.getDouble("saldo"))
            );

            this.printer.sendData(printFormat.build());

            printFormat = new PrinterFormat(
                "\n" +
                "================================\n" +
                "MOVIMENTACAO\n" +
                "================================"
            ).setAlignCenter();

            this.printer.sendData(printFormat.build());

            printer.reset();

            //Variáveis para armazenar totais
            double total_arrecadado = 0;
            double total_premiado = 0;
            double total_comissao = 0;
            double total_liquido = 0;

            // An empty report prints a placeholder in place of entries, and all totals stay 0.
            if(relatorio.length() > 0) {
                //Percorrer todas as datas com movimentação de recebimento do cliente.
                for (int i = 0; i < relatorio.length(); i++) {
                    JSONObject movimento = relatorio.getJSONObject(i);
                    // Example: valor 100, sorteado 30 and comissao 10 give repasse 60. The prize
                    // and commission lines then print negated, as -R$ 30.00 and -R$ 10.00.
                    double valor = movimento.getDouble("valor");
                    double sorteado = movimento.getDouble("sorteado");
                    double comissao = movimento.getDouble("comissao");

                    //Calcular o repasse
                    double repasse = valor - sorteado - comissao;

                    //Armazenar totais
                    total_arrecadado += valor;
                    total_premiado += sorteado;
                    total_comissao += comissao;
                    total_liquido += repasse;

                    // Each line of an entry is its own sendData call starting with a newline, so
                    // the lines stack one under another.
                    printFormat = new PrinterFormat(
                            "\nDATA.......: " + Faturamento.getData(movimento.getString("data"), "dd/MM/yyyy")
                    );
                    this.printer.sendData(printFormat.build());

                    printFormat = new PrinterFormat(
                            "\nARRECADADO.: " + dec.format(valor)
                    );
                    this.printer.sendData(printFormat.build());

                    printFormat = new PrinterFormat(
                            "\nPREMIACAO..: " + dec.format(-sorteado)
                    );
                    this.printer.sendData(printFormat.build());

                    printFormat = new PrinterFormat(
                            "\nCOMISSAO...: " + dec.format(-comissao)
                    );
                    this.printer.sendData(printFormat.build());

                    printFormat = new PrinterFormat(
                            "\nREPASSE....: " + dec.format(repasse)
                    );
                    this.printer.sendData(printFormat.build());

                    printFormat = new PrinterFormat(
                            "\n--------------------------------"
                    );
                    this.printer.sendData(printFormat.build());
                }
            } else {
                printFormat = new PrinterFormat(
                        "\nSEM LANCAMENTOS NESTE PERIODO" +
                        "\n--------------------------------"
                );
                this.printer.sendData(printFormat.build());
            }

            // The totals heading is centered, and the reset after it comes before the plain totals
            // block.
            printFormat = new PrinterFormat(
                    "\nTOTAL LANCAMENTOS" +
                    "\n--------------------------------"
            ).setAlignCenter();
            this.printer.sendData(printFormat.build());

            printer.reset();

            // SALDO prints saldo_anterior exactly as given, not a balance worked out here. REPASSE
            // is the sum of the per-entry repasse values.
            printFormat = new PrinterFormat(
                "\nARRECADADO.: " + dec.format(total_arrecadado) +
                "\nPREMIACAO..: " + dec.format(-total_premiado) +
                "\nCOMISSAO...: " + dec.format(-total_comissao) +
                "\nSALDO......: " + dec.format(fatura.getDouble("saldo_anterior")) +
                "\nREPASSE....: " + dec.format(total_liquido) +
                "\n--------------------------------"
            );
            this.printer.sendData(printFormat.build());


            // end is reached only after every block has been sent. An exception earlier in the
            // method skips it.
            this.printer.end();
        }
    }

    /**
     * Prints the same receipt through PrinterManager: init, then reset, then text blocks that each
     * carry their own attribute map, then feed lines and a last reset. It does not wait for or
     * check the service connection. PrinterManager catches failures in the print calls, so JSON
     * errors are what reach the caller.
     */
    public void reciboPositivo(String faturamentoData) throws IOException, JSONException {
        JSONObject fatura = new JSONObject(faturamentoData);

        JSONArray relatorio = fatura.getJSONArray("relatorio");


        //Foi alinhado e colocado em modo de fonte grande. Atenção para separar as palavras usando o quebra de linha antes da primeira letra da linha do cupom.

        //Inicializar a impressora
        printerManager.printerInit();

        //Regular a impressão
        printerManager.printerReset();

        //Texto do cupom
        printerManager.printTextWithAttributes("TRANSAÇÃO\nEFETUADA", printerManager.formatCenter(25));

        DecimalFormat dec = new DecimalFormat("R$ ###0.00");
        // The header uses the format() defaults, text size 22. Section titles use centered size
        // 25.
        printerManager.printTextWithAttributes(
                        "\n\n" +
                        "FATURA: " + new DecimalFormat("000000").format(fatura.getInt("id")) +
                        "\nDATA: " + Faturamento.getHorario(fatura.getString("created_at"), "dd/MM/yyyy HH:mm") +
                        "\nCLIENTE: " + fatura.getString("nome_vendedor") +
                        "\nCOBRADOR: " + fatura.getString("nome_cobrador") +
                        "\nVALOR DEVIDO: " + dec.format(fatura.getDouble("valor_devido")) +
                        "\nVALOR PAGO..: " + dec.format(fatura.getDouble("valor_pago")) +
                        "\nNOVO SALDO..: " + dec.format(fatura.getDouble("saldo")),
                printerManager.format()
        );

        printerManager.printTextWithAttributes(
                "\n===========================\n" +
                            "MOVIMENTACAO\n" +
                            "===========================",
                printerManager.formatCenter(25)
        );

        //Variáveis para armazenar totais
        double total_arrecadado = 0;
        double total_premiado = 0;
        double total_comissao = 0;
        double total_liquido = 0;

        if(relatorio.length() > 0) {
            //Percorrer todas as datas com movimentação de recebimento do cliente.
            for (int i = 0; i < relatorio.length(); i++) {
                JSONObject movimento = relatorio.getJSONObject(i);
                double valor = movimento.getDouble("valor");
                double sorteado = movimento.getDouble("sorteado");
                double comissao = movimento.getDouble("comissao");

                //Calcular o repasse
                double repasse = valor - sorteado - comissao;

                //Armazenar totais
                total_arrecadado += valor;
                total_premiado += sorteado;
                total_comissao += comissao;
                total_liquido += repasse;

                // This date line has no leading newline, while the lines after it in the entry
                // start with one.
                printerManager.printTextWithAttributes(
                        "DATA.......: " + Faturamento.getData(movimento.getString("data"), "dd/MM/yyyy"),
                        printerManager.format()
                );

                printerManager.printTextWithAttributes(
                        "\nARRECADADO.: " + dec.format(valor),
                        printerManager.format()
                );

                printerManager.printTextWithAttributes(
                        "\nPREMIACAO..: " + dec.format(-sorteado),
                        printerManager.format()
                );

                printerManager.printTextWithAttributes(
                        "\nCOMISSAO...: " + dec.format(-comissao),
                        printerManager.format()
                );

                printerManager.printTextWithAttributes(
                        "\nREPASSE....: " + dec.format(repasse),
                        printerManager.format()
                );

                // Separator lines are printed centered at size 50.
                printerManager.printTextWithAttributes(
                        "-----------------------------",
                        printerManager.formatCenter(50)
                );
            }
        } else {
            printerManager.printTextWithAttributes(
                    "SEM LANCAMENTOS NESTE PERIODO",
                    printerManager.format()
            );

            printerManager.printTextWithAttributes(
                    "-----------------------------",
                    printerManager.formatCenter(50)
            );
        }

        printerManager.printTextWithAttributes(
                "TOTAL LANCAMENTOS",
                printerManager.formatCenter(25)
        );

        printerManager.printTextWithAttributes(
                "-----------------------------",
                printerManager.formatCenter(50)
        );

        // The totals are worked out as in recibo: SALDO comes from saldo_anterior, and REPASSE is
        // the summed per-entry repasse.
        printerManager.printTextWithAttributes(
                "ARRECADADO.: " + dec.format(total_arrecadado) +
                        "\nPREMIACAO..: " + dec.format(-total_premiado) +
                        "\nCOMISSAO...: " + dec.format(-total_comissao) +
                        "\nSALDO......: " + dec.format(fatura.getDouble("saldo_anterior")) +
                        "\nREPASSE....: " + dec.format(total_liquido),
                printerManager.format()
        );

        printerManager.printTextWithAttributes(
                "-----------------------------",
                printerManager.formatCenter(50)
        );

        // Four blank lines feed the paper out before the final reset.
        printerManager.printBreakingLine();

        //Finalizar a transação
        printerManager.printerReset();
    }

}
