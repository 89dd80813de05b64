/*
 * Serves QES configuration data. Each *-values endpoint turns an enum into a map from constant to
 * description, and card-types returns a fixed list of labels, while oid-values is sorted by
 * profession item. filterCardType reduces a CardType name to HBA, SMCB or ANY, so
 * read-card-certificate-values offers only matching entries. deencrypted-files collects every file
 * below a DeencryptedFiles folder in the config directory and streams them as one zip. The file
 * list is gathered at request time, and the archive is written later, when the response body is
 * sent.
 */
package de.prinotor.puppetry.rest;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.qes.DecryptDocument;
import de.prinotor.puppetry.domain.config.card.qes.EncryptDocument;
import de.prinotor.puppetry.domain.config.card.qes.ExternalAuthenticate;
import de.prinotor.puppetry.domain.config.card.qes.GetJobNumber;
import de.prinotor.puppetry.domain.config.card.qes.OID;
import de.prinotor.puppetry.domain.config.card.qes.QesCardType;
import de.prinotor.puppetry.domain.config.card.qes.ReadCardCertificate;
import de.prinotor.puppetry.domain.config.card.qes.SignDocument;
import de.prinotor.puppetry.domain.config.card.qes.StopSignature;
import de.prinotor.puppetry.domain.config.card.qes.VerifyCertificate;
import de.prinotor.puppetry.domain.config.card.qes.VerifyDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/qes/")
public class QesCardEndpoint extends HealthCardConfigEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(QesCardEndpoint.class);

    public QesCardEndpoint(PuppetryController puppetryController) {
        super(puppetryController);
    }

    @GET
    @Path("sign-document-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<SignDocument, String> getSignDocumentValues() {
        // LinkedHashMap keeps the order of values(), i.e. declaration order, in the returned map;
        // the other enum-based endpoints below use the same pattern.
        Map<SignDocument, String> values = new LinkedHashMap<>();
        for (SignDocument type : SignDocument.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("decrypt-document-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<DecryptDocument, String> getDecryptDocumentValues() {
        Map<DecryptDocument, String> values = new LinkedHashMap<>();
        for (DecryptDocument type : DecryptDocument.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("encrypt-document-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<EncryptDocument, String> getEncryptDocumentValues() {
        Map<EncryptDocument, String> values = new LinkedHashMap<>();
        for (EncryptDocument type : EncryptDocument.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("verify-document-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<VerifyDocument, String> getVerifyDocumentValues() {
        Map<VerifyDocument, String> values = new LinkedHashMap<>();
        for (VerifyDocument type : VerifyDocument.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("external-authenticate-values/{cardType}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<ExternalAuthenticate, String> getExternalAuthenticateValues(@PathParam("cardType") String cardType) {
        filterCardType(cardType);
        Map<ExternalAuthenticate, String> values = new LinkedHashMap<>();
        for (ExternalAuthenticate type : ExternalAuthenticate.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("read-card-certificate-values/{cardType}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<ReadCardCertificate, String> getReadCardCertificateValues(@PathParam("cardType") String cardType) {
        // The guard skips the string work when debug logging is off. Stripping CR and LF keeps the
        // path value from splitting the log line.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Aufruf read-card-certificate-values f\u00fcr CardType {}", cardType.replaceAll("[\r\n]", ""));
        }
        QesCardType qesCardType = filterCardType(cardType);
        Map<ReadCardCertificate, String> values = new LinkedHashMap<>();
        for (ReadCardCertificate type : ReadCardCertificate.values()) {
            // Keeps entries for the resolved card family plus those marked ANY. For example,
            // "HBAX" resolves to HBA, so SMCB-only entries are dropped. An unknown name resolves
            // to ANY and keeps only the ANY entries.
            if (type.getQesCardType().equals(qesCardType) || type.getQesCardType().equals(QesCardType.ANY)) {
                values.put(type, type.getDescription());
            }
        }
        return values;
    }

    /**
     * The four HBA CardType names map to HBA, "SMCB" and SMCB_G21 map to SMCB, and any other
     * string stays ANY. Matching uses exact, case-sensitive enum names.
     */
    private QesCardType filterCardType(String cardType) {
        QesCardType qesCardType = QesCardType.ANY;
        if (CardType.HBA_G21.name().equals(cardType) || CardType.HBAX.name().equals(cardType) || CardType.HBA_VK_QSIG.name().equals(cardType) || CardType.HBA_VK_ZOD.name().equals(cardType)) {
            qesCardType = QesCardType.HBA;
        } else if (QesCardType.SMCB.name().equals(cardType) || CardType.SMCB_G21.name().equals(cardType)) {
            qesCardType = QesCardType.SMCB;
        }
        return qesCardType;
    }

    @GET
    @Path("verify-certificate-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<VerifyCertificate, String> getVerifyCertificateValues() {
        Map<VerifyCertificate, String> values = new LinkedHashMap<>();
        for (VerifyCertificate type : VerifyCertificate.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("get-job-number-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<GetJobNumber, String> getGetJobNumberValues() {
        Map<GetJobNumber, String> values = new LinkedHashMap<>();
        for (GetJobNumber type : GetJobNumber.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("stop-signature-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<StopSignature, String> getStopSignatureValues() {
        Map<StopSignature, String> values = new LinkedHashMap<>();
        for (StopSignature type : StopSignature.values()) {
            values.put(type, type.getDescription());
        }
        return values;
    }

    @GET
    @Path("card-types")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<CardType, String> getCardTypeValues() {
        Map<CardType, String> values = new LinkedHashMap<>();
        // A fixed list in display order: unlike the enum-based endpoints, it names only these six
        // card types, each with its label.
        values.put(CardType.HBAX, "HBA G2");
        values.put(CardType.HBA_G21, "HBA G2.1");
        values.put(CardType.HBA_VK_ZOD, "ZOD_2.0");
        values.put(CardType.SMCB, "SMC-B G2");
        values.put(CardType.SMCB_G21, "SMC-B G2.1");
        values.put(CardType.HBA_VK_QSIG, "HBA-qSig");
        return values;
    }

    @GET
    @Path("oid-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<OID, String> getOidValues() {
        Map<OID, String> values = new LinkedHashMap<>();
        for (OID type : OID.values()) {
            values.put(type, type.getProfessionItem());
        }
        // Re-sorts the entries by profession item text. The merge function never fires because
        // enum keys are unique, and LinkedHashMap::new keeps the sorted order that a plain toMap
        // would lose.
        return values.entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    @GET
    @Path("deencrypted-files")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getDeAndEncryptedFiles() {
        // Built from the absolute config directory, so it matches the absolute file paths that
        // generateFileList trims. The application's folder name comes from getApplication.
        String folder = ConfigurationManager.getInstance().getConfigDir().getAbsolutePath() + File.separator + "dranovia" + File.separator
                + getApplication().getFoldername() + File.separator + "DeencryptedFiles";
        List<String> fileList = new ArrayList<>();
        // If the folder is missing, neither isFile nor isDirectory holds, so the list stays empty
        // and the archive gets no entries.
        generateFileList(fileList, new File(folder), folder);

        // zipFiles returns a StreamingOutput, so files are read only when JAX-RS writes the body,
        // after this method has returned.
        ResponseBuilder builder = Response.ok(zipFiles(fileList, folder));
        builder.header("Content-Disposition", "attachment; filename=" + "deencryptedFiles" + ".zip");
        return builder.build();
    }

    private StreamingOutput zipFiles(List<String> fileList, String folder) {
        return (OutputStream out) -> {
            // try-with-resources closes the ZipOutputStream, which finishes the archive and also
            // closes the response stream passed in.
            try (ZipOutputStream zos = new ZipOutputStream(out)) {
                for (String file : fileList) {
                    // Entry names are the relative paths from generateFileList, so subfolders are
                    // kept inside the zip, written with the platform separator.
                    ZipEntry zipEntry = new ZipEntry(file);
                    zos.putNextEntry(zipEntry);
                    byte[] bufer = new byte[1024];
                    FileInputStream in = new FileInputStream(folder + File.separator + file);
                    int len;
                    // read returns -1 at end of file, which ends the loop; each chunk of up to
                    // 1024 bytes is compressed into the current entry.
                    while ((len = in.read(bufer)) > 0) {
                        zos.write(bufer, 0, len);
                    }
                    in.close();
                }
                zos.flush();
            } catch (RuntimeException e) {
                // Only runtime failures are wrapped into a 500 here. An IOException from reading
                // or writing propagates out of write(), which StreamingOutput declares.
                LOG.error("Unable to zip deencrypted qes files.", e);
                throw new WebApplicationException(
                        Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                                .entity("Unable to zip deencrypted qes files.")
                                .type(MediaType.TEXT_PLAIN)
                                .build());
            }
        };
    }

    /**
     * Walks the tree depth-first and adds each regular file as a path relative to folder. With
     * folder /cfg/DeencryptedFiles, the file /cfg/DeencryptedFiles/a/b.xml is stored as a/b.xml;
     * the +1 drops the separator.
     */
    private void generateFileList(List<String> fileList, File node, String folder) {
        if (node.isFile()) {
            fileList.add(node.getAbsoluteFile().toString().substring(folder.length() + 1));
        }
        if (node.isDirectory()) {
            String[] subNode = node.list();
            // list() gives null when the directory cannot be read, and such a node is skipped
            // rather than failing the request.
            if (subNode != null) {
                for (String file : subNode) {
                    generateFileList(fileList, new File(node, file), folder);
                }
            }
        }
    }

    /**
     * Supplies QES to the base class; its folder name also places the DeencryptedFiles path used
     * for the zip download.
     */
    @Override
    Application getApplication() {
        return Application.QES;
    }
}
