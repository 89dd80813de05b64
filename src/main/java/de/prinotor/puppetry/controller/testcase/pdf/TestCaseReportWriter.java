/*
 * Builds a PDF report for one finished test case with PDFBox, using a page writer that owns the
 * current page and content stream. The first page carries a summary table of the test case and its
 * initial state, the overall result with an icon, and a list of the protocol logs. The steps
 * follow from a new page: for each step a header, a row of details that depends on the step type,
 * its validation results with icons, and its step log files. Log files are collected into the
 * shared embeddedFiles collection while the steps are written and again afterwards, and are then
 * published once as the document's embedded-file name tree. After that, footers are added and the
 * file is saved.
 */
package de.prinotor.puppetry.controller.testcase.pdf;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.TestCaseController;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.UserProfile;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.config.testcase.ClientState;
import de.prinotor.puppetry.domain.config.testcase.TerminalState;
import de.prinotor.puppetry.domain.config.testcase.TestCaseDefinition;
import de.prinotor.puppetry.domain.config.testcase.TestCaseState;
import de.prinotor.puppetry.domain.config.testcase.step.AuthenticationMechanismStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.ConnectTerminalStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.EjectCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.FireEventStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.InsertCardStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.OnStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.OnlineStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.RaiseServiceHookStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.SdsStatusStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.SuppressEventsStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.TestCaseStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.step.UploadDataStepDefinition;
import de.prinotor.puppetry.domain.config.testcase.validation.ValidationResult;
import de.prinotor.puppetry.domain.helper.test.TestCaseSummary;
import de.prinotor.puppetry.domain.runtime.testcase.step.TestCaseStep;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a PDF report for a test case consisting of
 * a cover page containing a general result and
 * outputs the details and results for each step of the test case.
 * Furthermore all log-files are attached.
 */
public class TestCaseReportWriter extends PdfReportBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestCaseReportWriter.class);

    /**
     * Source of all report content: the test case name, descriptions, initial and backup state,
     * the executed steps with their validation results, and the metadata whose test case set id is
     * used as the context id for every log file lookup.
     */
    private final TestCaseSummary summary;
    /**
     * Used only by describeInitialState, to turn client, terminal and card ids from the initial
     * state into readable labels.
     */
    private final PuppetryController context;
    /**
     * Resolves the test-case-wide log files, the test case's log directory and the per-step file
     * name prefix, all keyed by the test case set id and the test case definition.
     */
    private final TestCaseController logFileLocator;

    /**
     * The summary and user profile also go to the base class, which keeps its own reference to
     * them.
     */
    public TestCaseReportWriter(TestCaseSummary summary,
                                PuppetryController context,
                                TestCaseController logFileLocator,
                                UserProfile userProfile) {
        super(summary, userProfile);
        this.summary = summary;
        this.context = context;
        this.logFileLocator = logFileLocator;
    }

    /**
     * Order matters: header callback, first page, cover content, steps, then closing the content
     * stream, embedding attachments, footers and saving; the document is closed by
     * try-with-resources even when a step fails.
     */
    public void generate(File out) throws IOException {
        LOGGER.debug("generate() - Generating report for test case '{}'...", summary.getTestCase().getName());
        try (PDDocument pdfDocument = new PDDocument()) {
            PdfReportWriter pdfPageWriter = new PdfReportWriter(pdfDocument);

            // The callback ignores the document, page and stream it receives and draws through
            // pdfPageWriter, so every page the writer opens gets the same "Testergebnis" header.
            pdfPageWriter.setHeader((doc, page, stream) -> drawHeader(doc, pdfPageWriter, "Testergebnis", true));

            // A page must be open before any text is written, since every write below goes to the
            // writer's current content stream.
            pdfPageWriter.newPage();

            // The finally block closes the open content stream even if writing throws, so the
            // stream is never left open when the document is closed.
            try {
                writeSummary(pdfPageWriter);
                writeResult(pdfPageWriter);
                writeProtocolAttachments(pdfPageWriter);
                // The step section always starts on a fresh page, apart from the cover content.
                pdfPageWriter.newPage();

                writeSteps(pdfDocument, pdfPageWriter);
            } finally {
                pdfPageWriter.closeStream();
            }

            // Runs after writeSteps because the step log files were already added to embeddedFiles
            // there; the single name tree built here must contain them as well as the
            // test-case-wide logs.
            writeAttachments(pdfDocument);

            // Footers are added only once all pages exist, so each page can be stamped using the
            // output file name.
            pdfPageWriter.addFooters(out.getName());

            // Creates missing parent directories so save can write into a new folder; the boolean
            // result is not checked, and a failure surfaces as an IOException from save.
            out.getParentFile().mkdirs();
            pdfDocument.save(out);
        } finally {
            // Logged in finally, so the DONE line also appears when generation throws.
            LOGGER.debug("generate() - Generating report for test case '{}'... DONE", summary.getTestCase().getName());
        }
    }

    /**
     * Writes the subheading and a two-column label/value table whose rows alternate between grey
     * and unshaded backgrounds.
     */
    private void writeSummary(PdfReportWriter pdfPageWriter) throws IOException {
        pdfPageWriter.addSubheading(summary.getTestCase().getName() + " (Testfall)");
        pdfPageWriter.skipLine();

        // The same layout arguments are used by every 8-point table in this class; only
        // writeResult uses the larger 11/11/17 values.
        TableLayout table = new TableLayout(
                PdfReportWriter.CONTENT_AREA.getLowerLeftX(),
                PdfReportWriter.CONTENT_AREA.getUpperRightX(),
                Color.black,
                PdfReportWriter.REGULAR_FONT,
                8,
                Color.black,
                PdfReportWriter.REGULAR_FONT,
                8,
                14,
                Color.white,
                1,
                Color.white,
                1,
                5
        );

        // Column widths 125 + 377 = 502, the same total width as the single 502 column in
        // writeProtocolAttachments and the 462 + 40 columns in writeResult.
        table.addColumn(new TableColumn(125, "Label", Alignment.LEFT, Alignment.LEFT));
        table.addColumn(new TableColumn(377, "Value", Alignment.LEFT, Alignment.LEFT));

        writeRow(pdfPageWriter, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "Name",
                summary.getTestCase().getName()});

        writeRow(pdfPageWriter, table, null, new String[] {
                "Kurzbeschreibung",
                summary.getTestCase().getShortDescription()});

        String description = summary.getTestCase().getDescription();

        // Keeps the shading alternating: without a description the rows are grey, plain, plain
        // (Name, Kurzbeschreibung, Eingangsdaten); with one they are grey, plain, grey, plain.
        if (description == null || description.isEmpty()) {
            writeRow(pdfPageWriter, table, null,  new String[] {
                    "Eingangsdaten",
                    describeInitialState()});
        } else {
            writeRow(pdfPageWriter, table,  PdfReportWriter.BACKGROUND_GREY, new String[] {
                    "Beschreibung",
                    description});

            writeRow(pdfPageWriter, table,null, new String[] {
                    "Eingangsdaten",
                    describeInitialState()});
        }

        pdfPageWriter.skipLine();
    }

    /**
     * Builds multi-line text, one "label: value" line each, and returns an empty string when the
     * test case has no initial state. Each setting is taken from the initial state, or from the
     * backup state when the initial state's value is null.
     */
    private String describeInitialState() {
        String content = "";
        TestCaseState initialState = summary.getTestCase().getInitialState();
        TestCaseState backupState = summary.getTestCase().getBackupState();

        if (initialState != null) {
            content += "Konnektor-Status: " + (initialState.isOn() ? "eingeschaltet" : "ausgeschaltet") + "\n";
            content += "Verbindungsstatus: " + (initialState.isOnline() ? "online" : "offline") + "\n";
            // Example: an initial state with a null authentication mechanism prints the backup
            // state's mechanism label instead; the backup state is read only in such a fallback.
            content += "Authentifizierung: " + (
                    initialState.getAuthenticationMechanism() != null ? initialState.getAuthenticationMechanism().getLabel() : backupState.getAuthenticationMechanism().getLabel()
                    ) + "\n";
            // The chosen Boolean is unboxed for the conditional, so true prints "aktiv" and false
            // prints "inaktiv".
            content += "Ungesicherter HTTP-Kanal: " + (
                    (initialState.getServiceOpen() != null ? initialState.getServiceOpen() : backupState.getServiceOpen()) ? "aktiv" : "inaktiv"
            ) + "\n";
            content += "CETP Authentifizierung: " + (
                    initialState.getCetpAuthenticationMechanism() != null ? initialState.getCetpAuthenticationMechanism().getLabel() : backupState.getCetpAuthenticationMechanism().getLabel()
            ) + "\n";
            content += "Dienstverzeichnisdienst: " + (
                    initialState.getSdsStatus() != null ? initialState.getSdsStatus().getLabel() : backupState.getSdsStatus().getLabel()
            ) + "\n";
            content += "Ungesicherter HTTP-Kanal: " + (
                    (initialState.getSdsOpen() != null ? initialState.getSdsOpen() : backupState.getSdsOpen()) ? "aktiv" : "inaktiv"
            ) + "\n";
            // The termination time is printed as is, with " ms" appended, e.g. 300000 gives
            // "300000 ms".
            content += "G\u00fcltigkeitsdauer der Subscriptions: " + (
                    initialState.getSubscriptionTerminationTime() != null ? initialState.getSubscriptionTerminationTime() : backupState.getSubscriptionTerminationTime()
            ) + " ms\n";

            // Collects one "client > terminal > card" path for each inserted card that can be
            // resolved, across all clients and terminals of the initial state.
            List<String> cardList = new ArrayList<>();

            for (ClientState clientState : initialState.getClientStates()) {
                // The client is looked up once per client state; its id is then used with each
                // terminal id to look up the terminal through the mail service.
                Client client = context.getClientManager().getClient(clientState.getClientId());

                for (TerminalState terminalState : clientState.getTerminalStates()) {
                    Terminal terminal = context.getMailService().getTerminal(
                            client.getId(),
                            terminalState.getTerminalId()
                    );

                    for (String cardId : terminalState.getCards()) {
                        Card card = context.getConfig().getCardById(cardId);

                        // Card ids that the configuration does not know are skipped, so the list
                        // can be shorter than the configured cards.
                        if (card != null) {
                            cardList.add(client.getLabel() + " > " + terminal.getName() + " > " + card.getLabel());
                        }
                    }
                }
            }

            // The card heading is written only when at least one card resolved; otherwise the text
            // ends after the subscription line.
            if (cardList.size() > 0) {
                content += "Gesteckte Karten (Kontext > Terminal > Karte): \n";

                for (String cardDescription : cardList) {
                    content += cardDescription + "\n";
                }
            }
        }

        return content;
    }

    /**
     * The overall result is a success unless some step has a failed validation result; steps with
     * a null result list are skipped, so a test case without validations counts as successful.
     */
    private void writeResult(PdfReportWriter writer) throws IOException {
        boolean success = true;

        // the test case failed as soon as any validation result of any step failed
        loop:
        for (TestCaseStep step : summary.getTestCase().getSteps()) {
            List<ValidationResult> valResult = step.getValidationResultList();

            if (valResult == null) {
                continue;
            }

            for (ValidationResult singleValResult : valResult) {
                if (!singleValResult.isSuccess()) {
                    success = false;

                    break loop;
                }
            }
        }

        // A larger font (11) and row height (17) than the other tables, so the overall result
        // stands out.
        TableLayout table = new TableLayout(
                PdfReportWriter.CONTENT_AREA.getLowerLeftX(),
                PdfReportWriter.CONTENT_AREA.getUpperRightX(),
                Color.black,
                PdfReportWriter.REGULAR_FONT,
                11,
                Color.black,
                PdfReportWriter.REGULAR_FONT,
                11,
                17,
                Color.white,
                1,
                Color.white,
                1,
                5
        );

        // 462 + 40 = 502 points; the 40-point column gets an empty value and is left free for the
        // status icon.
        table.addColumn(new TableColumn(462, "Label", Alignment.LEFT, Alignment.LEFT));
        table.addColumn(new TableColumn(40, "Result", Alignment.LEFT, Alignment.LEFT));

        String resultText = success ? "Der Testfall wurde erfolgreich ausgef\u00fchrt." : "Der Testfall wurde mit Fehlern ausgef\u00fchrt.";

        resultText += "\nDetails zu den Einzelschritten entnehmen Sie bitte den folgenden Seiten.";

        // The cursor position is taken before the row is drawn, so the icon can be placed relative
        // to the top of that row.
        float previousLineY = writer.getCursorY();

        writeRow(writer, table, success ? PdfReportWriter.BACKGROUND_GREY : PdfReportWriter.ERROR_RED, new String[] {
                resultText,
                ""
        });

        // Classpath resource paths: a grey check icon on success, an error icon otherwise,
        // matching the grey or red row background.
        String imgPath = success ? "/de/prinotor/puppetry/controller/report/images/success_grey.png" : "/de/prinotor/puppetry/controller/report/images/error.png";

        // Draws a 35 x 35 icon at x = 533, two points below the row's starting y, into the same
        // page and content stream the row was just written to.
        PdfLayout.drawImageResource(
                writer.getDocument(),
                writer.getPage(),
                writer.getContentStream(),
                imgPath,
                533,
                previousLineY - 2,
                35,
                35
        );

        // Three blank lines separate the result block from the protocol section that follows.
        writer.skipLine();
        writer.skipLine();
        writer.skipLine();
    }

    /**
     * Lists the three protocol logs by name only: the names are built from the test case name with
     * "Interface-", "SOAP-" and "Base-" prefixes and are not checked against files; the files
     * themselves are embedded by writeAttachments.
     */
    private void writeProtocolAttachments(PdfReportWriter writer) throws IOException {
        String name = summary.getTestCase().getName();

        writer.addSubheading(name + " (Protokoll)");

        writer.skipLine();
        writer.addText("Folgende technische Protokolle wurden als Anhang in das vorliegende Dokument eingebettet:");
        writer.skipHalfLine();

        TableLayout table = new TableLayout(
                PdfReportWriter.CONTENT_AREA.getLowerLeftX(),
                PdfReportWriter.CONTENT_AREA.getUpperRightX(),
                Color.black,
                PdfReportWriter.REGULAR_FONT,
                8,
                Color.black,
                PdfReportWriter.REGULAR_FONT,
                8,
                14,
                Color.white,
                1,
                Color.white,
                1,
                5
        );

        // A single column spanning the full 502-point width.
        table.addColumn(new TableColumn(502, "file", Alignment.LEFT, Alignment.LEFT));

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                " - Interface-" + name + ".log"});

        writeRow(writer, table, null, new String[] {
                " - SOAP-" + name + ".log"});

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                " - Base-" + name + ".log"});

        writeRow(writer, table, null, new String[] {
                "Bitte benutzen Sie einen geeigneten PDF-Viewer um auf den Anhang zuzugreifen"});
    }

    /**
     * All rows in this class go through this one drawTableRows call with a fixed style; only the
     * background and the cell values differ, and a null background is passed on unchanged for the
     * unshaded rows.
     */
    private void writeRow(PdfReportWriter writer, TableLayout table, Color background, String[] values) throws IOException {
        writer.drawTableRows(table, Color.white, Color.black, 1.0f, false, true, background, null, values);
    }


    /**
     * Walks the executed steps in list order: header, a row of details that depends on the step
     * type, then validation results and step logs. A fresh two-column table (10-point indent plus
     * 492-point text) is built for each step and passed to the detail writer.
     */
    private void writeSteps(PDDocument doc, PdfReportWriter writer) throws IOException {
        writer.addSubheading(summary.getTestCase().getName() + " (Testschritte)");
        writer.skipLine();

        for (TestCaseStep step : summary.getTestCase().getSteps()) {
            TestCaseStepDefinition definition = step.getDefinition();

            writeStepHeader(writer, step, definition);

            TableLayout table = new TableLayout(
                    PdfReportWriter.CONTENT_AREA.getLowerLeftX(),
                    PdfReportWriter.CONTENT_AREA.getUpperRightX(),
                    Color.black,
                    PdfReportWriter.REGULAR_FONT,
                    8,
                    Color.black,
                    PdfReportWriter.REGULAR_FONT,
                    8,
                    14,
                    Color.white,
                    1,
                    Color.white,
                    1,
                    5
            );

            table.addColumn(new TableColumn(10));
            table.addColumn(new TableColumn(492, "Text", Alignment.LEFT, Alignment.LEFT));

            // Dispatch is by the definition's runtime type. A type not listed here gets no detail
            // row but still gets its header and validation section.
            if (definition instanceof ConnectTerminalStepDefinition) {
                writeConnectTerminalStep(writer, definition, table);
            } else if (definition instanceof InsertCardStepDefinition) {
                writeInsertCardStep(writer, definition, table);
            } else if (definition instanceof EjectCardStepDefinition) {
                writeEjectCardStep(writer, definition, table);
            } else if (definition instanceof UploadDataStepDefinition) {
                // Upload-data steps have no detail row; their step log files are attached and
                // listed here instead.
                writeStepLogs(step.getStepNo(), doc, writer);
            } else if (definition instanceof FireEventStepDefinition) {
                writeFireEventStep(writer, definition, table);
            } else if (definition instanceof RaiseServiceHookStepDefinition) {
                writeServiceHookStep(writer, definition, table);
            } else if (definition instanceof AuthenticationMechanismStepDefinition) {
                writeAuthenticationStep(writer, definition, table);
            } else if (definition instanceof OnStatusStepDefinition) {
                writeOnStatusStep(writer, definition, table);
            } else if (definition instanceof OnlineStatusStepDefinition) {
                writeOnlineStatusStep(writer, definition, table);
            } else if (definition instanceof SuppressEventsStepDefinition) {
                writeSuppressEventsStep(writer, definition, table);
            } else if (definition instanceof SdsStatusStepDefinition) {
                writeSdsStatusStep(writer, definition, table);
            }

            // Called for every step; it writes results only when the definition has a validation
            // configured.
            writeStepValidation(step, doc, writer);

            writer.skipLine();
        }

        writer.skipLine();
    }

    /**
     * The whole header (title, blank line, description) is wrapped and passed to
     * ensureSpaceForLines before anything is drawn, so the space check covers the title and the
     * description together, not just the title line.
     */
    private void writeStepHeader(PdfReportWriter writer, TestCaseStep step, TestCaseStepDefinition definition) throws IOException {
        String description = definition.getDescription();

        if (description == null || description.isEmpty()) {
            writer.ensureSpaceForLines(
                    writer.wrapText("Schritt " + step.getStepNo() + ": " + definition.getShortDescription())
            );
            writer.addSectionTitle("Schritt " + step.getStepNo() + ": " + definition.getShortDescription());
        } else {
            writer.ensureSpaceForLines(
                    writer.wrapText("Schritt " + step.getStepNo() + ": " + definition.getShortDescription() + "\n\n" + description + "\n")
            );
            writer.addSectionTitle("Schritt " + step.getStepNo() + ": " + definition.getShortDescription());
            writer.skipLine();
            writer.addSmallText(description);
        }

        // A half line separates the header from the step's detail table.
        writer.skipHalfLine();
    }

    /**
     * Writes one grey row with the client label, terminal name and the target state, "verbunden"
     * when isState() is true and "getrennt" otherwise.
     */
    private void writeConnectTerminalStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        ConnectTerminalStepDefinition connectTerminalStepDefinition = (ConnectTerminalStepDefinition) definition;
        String text = connectTerminalStepDefinition.isState() ? "verbunden" : "getrennt";
        String content = "Gesteckte Karte (Kontext > Terminal > Verbindungsstatus): \n"
                + connectTerminalStepDefinition.getClient().getLabel()
                + " > "
                + connectTerminalStepDefinition.getTerminal().getName()
                + " > "
                + text;

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Writes one grey row naming the client, terminal and inserted card.
     */
    private void writeInsertCardStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        InsertCardStepDefinition insertCardStepDefinition = (InsertCardStepDefinition) definition;

        String content = "Gesteckte Karte (Kontext > Terminal > Karte): \n"
                + insertCardStepDefinition.getClient().getLabel()
                + " > "
                + insertCardStepDefinition.getTerminal().getName()
                + " > "
                + insertCardStepDefinition.getCard().getLabel();

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Same layout as the insert-card row, labelled as the ejected card.
     */
    private void writeEjectCardStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        EjectCardStepDefinition ejectCardStepDefinition = (EjectCardStepDefinition) definition;

        String content = "Ausgeworfene Karte (Kontext > Terminal > Karte): \n"
                + ejectCardStepDefinition.getClient().getLabel()
                + " > "
                + ejectCardStepDefinition.getTerminal().getName()
                + " > "
                + ejectCardStepDefinition.getCard().getLabel();

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Writes one grey row with the event topic exactly as defined.
     */
    private void writeFireEventStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        FireEventStepDefinition fireEventStepDefinition = (FireEventStepDefinition) definition;

        String content = "Ausgel\u00f6stes Ereignis:  \n"
                + fireEventStepDefinition.getTopic();

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Writes up to three rows, one each for a configured error, an interception and a delay, all
     * starting with the same "client > service > method > " tag; a hook with none of these set
     * gets no row at all.
     */
    private void writeServiceHookStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        RaiseServiceHookStepDefinition raiseServiceHookStepDefinition = (RaiseServiceHookStepDefinition) definition;
        Client client = raiseServiceHookStepDefinition.getClient();
        ServiceHook serviceHook = raiseServiceHookStepDefinition.getServiceHook();
        String serviceTag = client.getLabel() + " > " + serviceHook.getService().getName() + " > " + serviceHook.getServiceMethod().getName() + " > ";

        // The error row shows the error code and text, e.g. "... > method > 42: text".
        if (serviceHook.getServiceError() != null) {
            String content = "Eingestellter Fehler (Kontext > Dienst > Methode > Fehler): \n"
                    + serviceTag
                    + serviceHook.getServiceError().getCode()
                    + ": "
                    + serviceHook.getServiceError().getErrorText();

            writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                    "",
                    content
            });

            writer.skipLine();
        }

        if (serviceHook.getInterception() != null) {
            String content = "Eingestellte Manipulation (Kontext > Dienst > Methode > Manipulation): \n"
                    + serviceTag
                    + serviceHook.getInterception().getName();

            writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                    "",
                    content
            });

            writer.skipLine();
        }

        // Either delay being positive adds the row, and both values are always printed; e.g.
        // delays 0 and 500 give "... > 0 / 500".
        if (serviceHook.getDelayBefore() > 0 || serviceHook.getDelayAfter() > 0) {
            String content = "Eingestellte Verz\u00f6gerung (Kontext > Dienst > Methode > Verz\u00f6gerung vor / nach der Verarbeitung): \n"
                    + serviceTag
                    + serviceHook.getDelayBefore()
                    + " / "
                    + serviceHook.getDelayAfter();

            writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                    "",
                    content
            });

            writer.skipLine();
        }
    }

    /**
     * The regular and the CETP mechanism are independent optional rows: each appears only when
     * non-null, so a step may show none, one or both.
     */
    private void writeAuthenticationStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        AuthenticationMechanismStepDefinition authenticationMechanismStepDefinition = (AuthenticationMechanismStepDefinition) definition;
        AuthenticationMechanism mechanism = authenticationMechanismStepDefinition.getAuthenticationMechanism();

        if (mechanism != null) {
            String content = "Authentifizierungsmethode:  \n"
                    + mechanism.getLabel();

            writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                    "",
                    content
            });

            writer.skipLine();
        }

        // The local variable is reused for the CETP mechanism once the first row is done.
        mechanism = authenticationMechanismStepDefinition.getCetpAuthenticationMechanism();

        if (mechanism != null) {
            String content = "CETP Authentifizierungsmethode:  \n"
                    + mechanism.getLabel();

            writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                    "",
                    content
            });

            writer.skipLine();
        }
    }

    /**
     * Writes one row with the target power state: "eingeschaltet" for on, "ausgeschaltet" for off.
     */
    private void writeOnStatusStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        OnStatusStepDefinition onStatusStepDefinition = (OnStatusStepDefinition) definition;

        String content = "Konnektor-Status:  \n"
                + (onStatusStepDefinition.isOn() ? "eingeschaltet" : "ausgeschaltet");

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Writes one row with the target connection state, "online" or "offline".
     */
    private void writeOnlineStatusStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        OnlineStatusStepDefinition onlineStatusStepDefinition = (OnlineStatusStepDefinition) definition;

        String content = "Verbindungsstatus:  \n"
                + (onlineStatusStepDefinition.isOnline() ? "online" : "offline");

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Writes one row saying whether events are suppressed ("unterdrückt") or allowed
     * ("zugelassen").
     */
    private void writeSuppressEventsStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        SuppressEventsStepDefinition onlineStatusStepDefinition = (SuppressEventsStepDefinition) definition;

        String content = "Eventunterdr\u00fcckung:  \n"
                + (onlineStatusStepDefinition.isSuppressEvents() ? "unterdr\u00fcckt" : "zugelassen");

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Writes one row with the label of the target service directory status.
     */
    private void writeSdsStatusStep(PdfReportWriter writer, TestCaseStepDefinition definition, TableLayout table) throws IOException {
        SdsStatusStepDefinition sdsStatusStepDefinition = (SdsStatusStepDefinition) definition;

        String content = "Dienstverzeichnisdienst:  \n"
                + sdsStatusStepDefinition.getSdsStatus().getLabel();

        writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                "",
                content
        });

        writer.skipLine();
    }

    /**
     * Does nothing but a trailing blank line unless the step definition has a validation. With
     * one, it writes each result as a red or grey row with an icon and an optional comment row,
     * and then the step's log files.
     */
    private void writeStepValidation(TestCaseStep step, PDDocument doc, PdfReportWriter writer) throws IOException {
        if (step.getDefinition().getValidation() != null) {
            writer.skipHalfLine();

            TableLayout table = new TableLayout(
                    PdfReportWriter.CONTENT_AREA.getLowerLeftX(),
                    PdfReportWriter.CONTENT_AREA.getUpperRightX(),
                    Color.black,
                    PdfReportWriter.REGULAR_FONT,
                    8,
                    Color.black,
                    PdfReportWriter.REGULAR_FONT,
                    8,
                    14,
                    Color.white,
                    1,
                    Color.white,
                    1,
                    5
            );

            // 10 + 452 + 40 = 502 points; the 40-point column is left for the 30 x 30 status icon.
            table.addColumn(new TableColumn(10));
            table.addColumn(new TableColumn(452, "Label", Alignment.LEFT, Alignment.LEFT));
            table.addColumn(new TableColumn(40, "Result", Alignment.LEFT, Alignment.LEFT));

            List<ValidationResult> valResult = step.getValidationResultList();

            // A null or empty result list skips the heading and the rows, but the step logs below
            // are still written.
            if (valResult != null && valResult.size() > 0) {
                writer.skipHalfLine();
                writer.addText("Pr\u00fcfergebnis zur Schritt " + step.getStepNo());
                writer.skipHalfLine();
                
                for (ValidationResult singleValResult : valResult) {
                    // A result with an empty message gets no row or icon, yet its comment, if any,
                    // is still written below.
                    if (!StringUtils.isEmpty(singleValResult.getMessage())) {

                        String message = singleValResult.getMessage();
                        boolean success = singleValResult.isSuccess();
                        // Taken before the row is drawn so the icon lines up with the top of this
                        // result's row.
                        float previousLineY = writer.getCursorY();

                        // The third cell holds only a line break, so the result column shows no
                        // text and the icon drawn next sits there.
                        writeRow(writer, table, success ? PdfReportWriter.BACKGROUND_GREY : PdfReportWriter.ERROR_RED, new String[] {
                                "",
                                message,
                                "\n"
                        });

                        String imgPath = success ? "/de/prinotor/puppetry/controller/report/images/success_grey.png" : "/de/prinotor/puppetry/controller/report/images/error.png";

                        // A 30 x 30 icon at x = 537, slightly smaller and further right than the
                        // 35-point icon on the cover page.
                        PdfLayout.drawImageResource(
                                writer.getDocument(),
                                writer.getPage(),
                                writer.getContentStream(),
                                imgPath,
                                537,
                                previousLineY - 2,
                                30,
                                30
                        );

                        writer.skipHalfLine();
                    }

                    if (!StringUtils.isEmpty(singleValResult.getComment())) {

                        // Uses its own table with the same 10 + 492 layout as the step detail
                        // table, since the result table above has three columns.
                        TableLayout commentTable = new TableLayout(
                                PdfReportWriter.CONTENT_AREA.getLowerLeftX(),
                                PdfReportWriter.CONTENT_AREA.getUpperRightX(),
                                Color.black,
                                PdfReportWriter.REGULAR_FONT,
                                8,
                                Color.black,
                                PdfReportWriter.REGULAR_FONT,
                                8,
                                14,
                                Color.white,
                                1,
                                Color.white,
                                1,
                                5
                        );

                        commentTable.addColumn(new TableColumn(10));
                        commentTable.addColumn(new TableColumn(492, "Text", Alignment.LEFT, Alignment.LEFT));

                        String content = "Kommentar: \n"
                                + singleValResult.getComment();

                        writeRow(writer, commentTable, PdfReportWriter.BACKGROUND_GREY, new String[] {
                                "",
                                content
                        });

                        writer.skipHalfLine();
                    }
                }
            }

            // Step logs follow the validation results, so they appear at the end of the step's
            // section.
            writeStepLogs(step.getStepNo(), doc, writer);
        }

        writer.skipLine();
    }

    /**
     * Embeds the test-case-wide Base, SOAP and Interface logs into embeddedFiles, then publishes
     * everything collected, including the step logs added earlier, as a single embedded-files name
     * tree in the document catalog.
     */
    private void writeAttachments(PDDocument pdfDocument) {
        String contextId = summary.getMetaData().getTestCaseSetId();
        TestCaseDefinition testCaseDefinition = summary.getTestCase().getDefinition();

        embedFile(pdfDocument, logFileLocator.getBaseLogFile(contextId, testCaseDefinition), "Base", embeddedFiles);
        embedFile(pdfDocument, logFileLocator.getSoapLogFile(contextId, testCaseDefinition), "SOAP", embeddedFiles);
        embedFile(pdfDocument, logFileLocator.getInterfaceLogFile(contextId, testCaseDefinition), "Interface", embeddedFiles);

        // No name tree or names dictionary is created when nothing was embedded, so the catalog
        // stays unchanged.
        if (embeddedFiles.size() > 0) {
            PDEmbeddedFilesNameTreeNode treeNode = new PDEmbeddedFilesNameTreeNode();
            treeNode.setNames(embeddedFiles);

            // A new names dictionary is built and set on the catalog, replacing any names entry
            // the catalog had before.
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(pdfDocument.getDocumentCatalog());
            names.setEmbeddedFiles(treeNode);
            pdfDocument.getDocumentCatalog().setNames(names);
        }
    }

    /**
     * Resolves the test case's log directory and the file prefix for this step number, embeds the
     * matching files, then writes the list of log files for the same folder and prefix.
     */
    private void writeStepLogs(int stepNo, PDDocument document, PdfReportWriter writer) throws IOException {
        TestCaseDefinition testCase = summary.getTestCase().getDefinition();
        String contextId = summary.getMetaData().getTestCaseSetId();
        File testCaseFolder = logFileLocator.getDefinitionDirectory(contextId, testCase);
        String stepFilePrefix = logFileLocator.getStepFilePrefix(testCase, stepNo);

        attachLogFiles(testCaseFolder, stepFilePrefix, document, writer);

        writeLogFileList(testCaseFolder, stepFilePrefix, writer);
    }

    /**
     * Matches files whose names start with the step prefix and end in .log or .txt, ignoring case
     * for both: with prefix "abc", "ABC-soap.LOG" matches and "abc.xml" does not. A missing folder
     * means nothing is attached or written.
     */
    private void attachLogFiles(File testCaseFolder, String stepFilePrefix, PDDocument doc, PdfReportWriter writer) throws IOException {
        if (testCaseFolder.exists()) {
            File[] files = testCaseFolder.listFiles(it -> {
                String lowerCaseName = it.getName().toLowerCase();

                if (lowerCaseName.startsWith(stepFilePrefix.toLowerCase())) {
                    return lowerCaseName.endsWith(".log") || lowerCaseName.endsWith(".txt");
                }

                return false;
            });

            // listFiles returns null when the folder cannot be read, which is treated like a
            // folder with no matching files.
            if (files != null && files.length > 0) {
                String content = "Zus\u00e4tzlich angeh\u00e4ngte Log-Dateien: \n";

                for (File logFile : files) {
                    // The step prefix is passed as the attachment label; a null return leaves the
                    // file out of the listing, but the loop continues with the other files.
                    String text = embedFile(doc, logFile, stepFilePrefix, embeddedFiles);

                    if (text != null) {
                        content += "- " + text;
                    }
                }

                TableLayout table = new TableLayout(
                        PdfReportWriter.CONTENT_AREA.getLowerLeftX(),
                        PdfReportWriter.CONTENT_AREA.getUpperRightX(),
                        Color.black,
                        PdfReportWriter.REGULAR_FONT,
                        8,
                        Color.black,
                        PdfReportWriter.REGULAR_FONT,
                        8,
                        14,
                        Color.white,
                        1,
                        Color.white,
                        1,
                        5
                );

                table.addColumn(new TableColumn(10));
                table.addColumn(new TableColumn(492, "Text", Alignment.LEFT, Alignment.LEFT));

                // The row is written whenever at least one file matched, even if every embed
                // returned null; the row then holds only the heading line.
                writeRow(writer, table, PdfReportWriter.BACKGROUND_GREY, new String[] {
                        "",
                        content
                });

                writer.skipHalfLine();
            }
        }
    }
}
