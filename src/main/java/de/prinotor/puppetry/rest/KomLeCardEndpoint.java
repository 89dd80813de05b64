/*
 * Serves the KoM-LE card API under /komle/ on top of the shared card endpoint. Card add, edit and
 * remove first go through the base class and are then mirrored into the LDAP directory. Several
 * GET methods hand the UI fixed enum-to-text lists. The mail methods work on two sources per card
 * account: the account's stored mails, which are saved as EML files and through editSMCB, and the
 * messages held in the mail server's POP3 or SMTP folder. Edit and delete look in the stored mails
 * first, then in the folder. Most read and folder errors are only logged, so callers get an empty
 * list, null or no change rather than an error.
 */
package de.prinotor.puppetry.rest;

import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.store.StoredMessage;
import com.unboundid.ldap.sdk.LDAPException;

import de.prinotor.ldap.VzdLdapEntries;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.mail.MailMessageUtil;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.komle.POP3Antwortverhalten;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAntwortverhalten;
import de.prinotor.puppetry.domain.config.card.qes.DecryptDocument;
import de.prinotor.puppetry.domain.config.card.qes.EncryptDocument;
import de.prinotor.puppetry.domain.config.card.qes.ExternalAuthenticate;
import de.prinotor.puppetry.domain.config.card.qes.ReadCardCertificate;
import de.prinotor.puppetry.domain.config.card.qes.SignDocument;
import de.prinotor.puppetry.domain.config.card.qes.VerifyCertificate;
import de.prinotor.puppetry.domain.mail.DeliveryStatusNotification;
import de.prinotor.puppetry.domain.mail.MailServerProtocol;
import de.prinotor.puppetry.domain.mail.MessageDispositionNotification;
import de.prinotor.puppetry.domain.mail.MimeMail;
import de.prinotor.puppetry.domain.mail.RestMail;
import de.prinotor.puppetry.domain.mail.SimpleMail;
import de.prinotor.puppetry.domain.mail.StoredMail;
import de.prinotor.puppetry.rest.validation.SMCBWithValidationResults;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint for KoM-LE cards.
 */
@Path("/komle/")
public class KomLeCardEndpoint extends HealthCardConfigEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(KomLeCardEndpoint.class);

    /**
     * The controller is passed to the base class; the controller field used throughout this class
     * for the card service, LDAP server and mail server is not declared here but inherited.
     */
    public KomLeCardEndpoint(PuppetryController controller) {
        super(controller);
    }

    /**
     * loadMailboxes compares each card's application to this value, so only KOM_LE cards show up
     * as mailboxes.
     */
    @Override
    Application getApplication() {
        return Application.KOM_LE;
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public SMCBWithValidationResults addSMCB(SMCB smcb) {

        // The base class stores and validates the card first; the directory entry is written only
        // afterwards, under the stored card's id with the request body's directory data.
        SMCBWithValidationResults smcbWithValidationResults = super.addSMCB(smcb);

        // An LDAP failure is only logged. The card stays stored by the base class and the
        // validation result is still returned.
        try {
            VzdLdapEntries.addEntry(smcbWithValidationResults.getId(), smcb.getKomLeData().getVzdData(), controller.getLdapController().getLdapServer().getServer());
        } catch (LDAPException e) {
            LOG.error("Error while editing LDAP Data.", e);
        }

        return smcbWithValidationResults;
    }


    @Path("{id}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Override
    public SMCBWithValidationResults editSMCB(@PathParam("id") String id, SMCB smcb) {

        // The base class edit runs first, so if it throws, the directory entry is left as it was.
        SMCBWithValidationResults smcbWithValidationResults = super.editSMCB(id, smcb);

        try {
            // The directory entry is keyed by the id inside the request body, not the path id, and
            // takes its data from the edited result rather than the request body.
            VzdLdapEntries.modifyEntry(smcb.getId(), smcbWithValidationResults.getKomLeData().getVzdData(), controller.getLdapController().getLdapServer().getServer());
        } catch (LDAPException e) {
            LOG.error("Error while editing LDAP Data.", e);
        }

        return smcbWithValidationResults;
    }

    @Path("{id}")
    @DELETE
    @Override
    public void removeSMCB(@PathParam("id") String id, @QueryParam("force") Boolean force) {

        // If the base removal throws, the directory entry is not deleted. The force flag only
        // reaches the base class; the LDAP delete runs whenever the removal returns.
        super.removeSMCB(id, force);

        try {
            VzdLdapEntries.deleteEntry(id, controller.getLdapController().getLdapServer().getServer());
        } catch (LDAPException e) {
            LOG.error("Error while deleting LDAP Data.", e);
        }
    }


    @Path("sign-document-values")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<SignDocument, String> getSignDocumentValues() {

        // EnumMap keeps its keys in enum declaration order, so the JSON object lists the constants
        // in that order. The methods below build the same kind of map for their own enum.
        Map<SignDocument, String> signDocuments = new EnumMap<>(SignDocument.class);

        for (SignDocument value : SignDocument.values()) {
            signDocuments.put(value, value.getValue());
        }

        return signDocuments;
    }

    @Path("decrypt-document-values")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<DecryptDocument, String> getDecryptDocumentValues() {

        Map<DecryptDocument, String> decryptDocuments = new EnumMap<>(DecryptDocument.class);

        for (DecryptDocument value : DecryptDocument.values()) {
            decryptDocuments.put(value, value.getValue());
        }

        return decryptDocuments;
    }

    @Path("encrypt-document-values")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<EncryptDocument, String> getEncryptDocumentValues() {

        Map<EncryptDocument, String> encryptDocuments = new EnumMap<>(EncryptDocument.class);

        for (EncryptDocument value : EncryptDocument.values()) {
            encryptDocuments.put(value, value.getValue());
        }

        return encryptDocuments;
    }

    @Path("external-authenticate-values")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<ExternalAuthenticate, String> getExternalAuthenticateValues() {

        // Unlike the neighbouring lists, this one maps each constant to getDescription rather than
        // getValue.
        Map<ExternalAuthenticate, String> externalAuthenticateValues = new EnumMap<>(ExternalAuthenticate.class);

        for (ExternalAuthenticate value : ExternalAuthenticate.values()) {
            externalAuthenticateValues.put(value, value.getDescription());
        }

        return externalAuthenticateValues;
    }

    @Path("read-card-certificate-values")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<ReadCardCertificate, String> getReadCardCertificateValues() {

        Map<ReadCardCertificate, String> readCardCertificate = new EnumMap<>(ReadCardCertificate.class);

        for (ReadCardCertificate value : ReadCardCertificate.values()) {
            readCardCertificate.put(value, value.getValue());
        }

        return readCardCertificate;
    }

    @Path("verify-certificate-values")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<VerifyCertificate, String> getVerifyCertificateValues() {

        Map<VerifyCertificate, String> verifyCertificate = new EnumMap<>(VerifyCertificate.class);

        for (VerifyCertificate value : VerifyCertificate.values()) {
            verifyCertificate.put(value, value.getValue());
        }

        return verifyCertificate;
    }

    @Path("pop3-antwortverhalten")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<POP3Antwortverhalten, String> getPOP3Antwortverhalten() {

        // The mail-behaviour lists, from here through the delivery status notification list, take
        // getMessage as each constant's text.
        Map<POP3Antwortverhalten, String> pop3Antwortverhalten = new EnumMap<>(POP3Antwortverhalten.class);

        for (POP3Antwortverhalten value : POP3Antwortverhalten.values()) {
            pop3Antwortverhalten.put(value, value.getMessage());
        }

        return pop3Antwortverhalten;
    }

    @Path("smtp-antwortverhalten")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<SMTPAntwortverhalten, String> getSMTPAntwortverhalten() {

        Map<SMTPAntwortverhalten, String> smtpAntwortverhalten = new EnumMap<>(SMTPAntwortverhalten.class);

        for (SMTPAntwortverhalten value : SMTPAntwortverhalten.values()) {
            smtpAntwortverhalten.put(value, value.getMessage());
        }

        return smtpAntwortverhalten;
    }

    @Path("message-disposition-notification")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<MessageDispositionNotification, String> getMessageDispositionNotification() {

        Map<MessageDispositionNotification, String> messageDispositionNotification = new EnumMap<>(MessageDispositionNotification.class);

        for (MessageDispositionNotification value : MessageDispositionNotification.values()) {
            messageDispositionNotification.put(value, value.getMessage());
        }

        return messageDispositionNotification;
    }

    @Path("delivery-status-notification")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<DeliveryStatusNotification, String> getDeliveryStatusNotification() {

        Map<DeliveryStatusNotification, String> deliveryStatusNotification = new EnumMap<>(DeliveryStatusNotification.class);

        for (DeliveryStatusNotification value : DeliveryStatusNotification.values()) {
            deliveryStatusNotification.put(value, value.getMessage());
        }

        return deliveryStatusNotification;
    }

    @Path("mailboxes")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> loadMailboxes() {

        // Each entry is a plain map with the keys smcbId, smcbType, smcbICCSN, type and account. A
        // card gets one entry per enabled account: with POP3 and SMTP both enabled it yields two
        // entries, POP3 first, and with neither it yields none.
        List<Map<String, Object>> mailboxes = new ArrayList<>();

        for (SMCB smcb : controller.getCardService().getSMCBs()) {

            // Cards of other applications share the card service and are skipped here.
            if (getApplication().equals(smcb.getApplication())) {

                // 1st POP3 Server
                if (smcb.getKomLeData().getPop3Account().isEnabled()) {
                    Map<String, Object> pop3Mailbox = new HashMap<>();
                    pop3Mailbox.put("smcbId", smcb.getId());
                    pop3Mailbox.put("smcbType", smcb.getCardType());
                    pop3Mailbox.put("smcbICCSN", smcb.getIccsn());
                    pop3Mailbox.put("type", MailServerProtocol.POP3);
                    pop3Mailbox.put("account", smcb.getKomLeData().getPop3Account());
                    mailboxes.add(pop3Mailbox);
                }

                // 2nd SMTP Server
                if (smcb.getKomLeData().getSmtpAccount().isEnabled()) {
                    Map<String, Object> smtpMailbox = new HashMap<>();
                    smtpMailbox.put("smcbId", smcb.getId());
                    smtpMailbox.put("smcbType", smcb.getCardType());
                    smtpMailbox.put("smcbICCSN", smcb.getIccsn());
                    smtpMailbox.put("type", MailServerProtocol.SMTP);
                    smtpMailbox.put("account", smcb.getKomLeData().getSmtpAccount());
                    mailboxes.add(smtpMailbox);
                }
            }
        }

        return mailboxes;
    }

    @Path("mails/{smcbId}/{mailboxType}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<RestMail> loadMailsFromMailbox(@PathParam("smcbId") String smcbId,
                                                 @PathParam("mailboxType") MailServerProtocol pop) {

        // Starts as an empty list so that any failure, including an unknown smcbId, returns an
        // empty JSON array instead of an error.
        List<RestMail> restMails = new ArrayList<>();

        try {
            // Only messages currently in the server folder are read here, not the account's stored
            // mails. Their ids are the Message-ID headers set in readMimeMails.
            restMails = readMimeMails(super.getSMCB(smcbId), pop).stream()
                    .map(m -> new RestMail(m, false))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen der E-Mails", e);
        }

        return restMails;
    }

    @Path("mails/{smcbId}/{mailboxType}/{mailId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public RestMail loadMail(@PathParam("smcbId") String smcbId,
                               @PathParam("mailboxType") MailServerProtocol pop,
                               @PathParam("mailId") String mailId) {

        // Returns null when no folder message has the given id or when reading fails. If several
        // messages share an id, the first in folder order wins.
        RestMail restMail = null;

        try {
            Optional<? extends SimpleMail> mail = readMimeMails(super.getSMCB(smcbId), pop)
                            .stream()
                            .filter(m -> m.getId().equals(mailId))
                            .findFirst();
            if (mail.isPresent()) {
                restMail = new RestMail(mail.get(), true);
            }
        } catch (Exception e) {
            LOG.error("Fehler beim lesen der E-Mails", e);
        }

        return restMail;
    }

    @Path("mails/{smcbId}/{mailboxType}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void addMail(@PathParam("smcbId") String smcbId,
                          @PathParam("mailboxType") MailServerProtocol pop,
                          RestMail mail) {

        // Changes are made on the card object returned here and written back at the end through
        // editSMCB.
        SMCBWithValidationResults smcb = super.getSMCB(smcbId);

        // The EML file is written before the mail joins an account list. A failed write ends the
        // call with an error, and the mail is not added.
        StoredMail storedMail = new StoredMail(mail, true);

            MailMessageUtil.saveEml(storedMail, smcb);

            switch (pop) {
                case POP3:

                    // A POP3 mail is both pushed into the live POP3 folder and stored on the
                    // account. If the folder push fails, the stored copy is still kept and saved.
                    // It joins the account only afterwards: a folder opened for the first time
                    // loads the account's stored mails.
                    try {
                        controller.getMailServer().addToPop3Inbox(smcb, storedMail.getMessage());
                    } catch (FolderException e) {
                        LOG.error("Cannot read POP3 inbox folder from given smcb.", e);
                    }

                    // Added after the folder push, so the mail is already in the folder by the
                    // time the account's stored mails are saved.
                    smcb.getKomLeData().getPop3Account().getStoredMails().add(storedMail);

                break;

                case SMTP:

                    smcb.getKomLeData().getSmtpAccount().getStoredMails().add(storedMail);

                break;
            }

            // Calling super bypasses this class's editSMCB, so the card is re-saved with its new
            // stored mail but the LDAP entry is not rewritten.
            super.editSMCB(smcb.getId(), smcb);

    }

    @Path("mails/{smcbId}/{mailboxType}/{mailId}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void editMail(@PathParam("smcbId") String smcbId,
                           @PathParam("mailboxType") MailServerProtocol pop,
                           @PathParam("mailId") String mailId,
                           RestMail mail) {

        // A mail id that is found in neither the stored mails nor the folder leaves the call
        // without any change or error.
        SMCBWithValidationResults smcb = super.getSMCB(smcbId);

        // Check if message exists in the stored mails
        MimeMail mimeMail = null;
        // Stored mails win over folder messages with the same id, because only a stored mail also
        // has an EML file to rewrite.
        Optional<StoredMail> foundStoredMail = findStoredMail(smcb, pop, mailId);
        boolean stored = false;
        if (foundStoredMail.isPresent()) {
            mimeMail = foundStoredMail.get();
            stored = true;
        } else {
            // Check if mail is in the mailbox
            Optional<MimeMail> foundMail = findMail(smcb, pop, mailId);
            if (foundMail.isPresent()) {
                mimeMail = foundMail.get();
            }
        }

        // The setters change the found object directly. For a stored mail that object is the one
        // in the account's list, and for a folder mail it is a new MimeMail wrapper built by
        // readMimeMails.
        if (mimeMail != null) {
            mimeMail.setSubject(mail.getSubject());
            mimeMail.setContentText(mail.getContentText());
            mimeMail.setMessageDispositionNotification(mail.getMessageDispositionNotification());
            mimeMail.setDeliveryStatusNotification(mail.getDeliveryStatusNotification());
            mimeMail.setAttachments(mail.getAttachments());

            if (stored) {
                    // The cast holds because stored is set only when mimeMail came from
                    // findStoredMail.
                    MailMessageUtil.saveEml((StoredMail) mimeMail, smcb);
            }

            try {
                // The edited message is handed to the mail server for the card's folder of the
                // given protocol. Folder and messaging errors are only logged, so the EML file may
                // already hold the new content when this step fails.
                controller.getMailServer().replaceMessage(smcb, pop, mimeMail.getMessage());
            } catch (FolderException e) {
                LOG.error("Cannot read POP3 inbox folder from given smcb.", e);
            } catch (MessagingException e) {
                LOG.error("Cannot delete message from POP3 inbox folder.", e);
            }

        }
    }

    @Path("mails/{smcbId}/{mailboxType}/{mailId}")
    @DELETE
    public void deleteMail(@PathParam("smcbId") String smcbId,
                           @PathParam("mailboxType") MailServerProtocol pop,
                           @PathParam("mailId") String mailId) {

        SMCBWithValidationResults smcb = super.getSMCB(smcbId);

        // Check if message exists in the stored mails
        MimeMail mimeMail = null;
        Optional<StoredMail> foundOptMail = findStoredMail(smcb, pop, mailId);
        if (foundOptMail.isPresent()) {
            mimeMail = foundOptMail.get();
            try {
                // NoSuchFileException is a subclass of IOException and must be caught first. An
                // EML file that is already gone counts as done and is logged at info level only.
                MailMessageUtil.deleteEml(foundOptMail.get());
            } catch (NoSuchFileException e) {
                LOG.info("File with id " + foundOptMail.get().getId() + " already removed.", e);
            } catch (IOException e) {
                LOG.error("Cannot delete file with id " + foundOptMail.get().getId(), e);
            }
        } else {
            // Check if mail is in the mailbox
            Optional<MimeMail> foundMail = findMail(smcb, pop, mailId);
            if (foundMail.isPresent()) {
                mimeMail = foundMail.get();
            }
        }

        if (mimeMail != null) {
            try {
                // Runs for both stored and folder mails, so a stored mail whose EML file could not
                // be deleted still has its message removed.
                controller.getMailServer().deleteMessage(smcb, pop, mimeMail.getMessage());
                // The card is re-saved only after a successful delete on the mail server. On a
                // folder or messaging error it is not saved again.
                super.editSMCB(smcb.getId(), smcb);
            } catch (FolderException e) {
                LOG.error("Cannot read POP3 inbox folder from given smcb.", e);
            } catch (MessagingException e) {
                LOG.error("Cannot delete message from POP3 inbox folder.", e);
            }
        }

    }

    /**
     * Wraps every message of the card's POP3 or SMTP folder in a MimeMail whose id is the
     * message's Message-ID header. Any other protocol value, or a folder or messaging error,
     * yields an empty or partial list; errors are logged, not thrown.
     */
    private List<MimeMail> readMimeMails(SMCBWithValidationResults smcb, MailServerProtocol pop) {

        List<MimeMail> mimeMails = new ArrayList<>();

        try {
            // Stays null for a protocol other than POP3 or SMTP, which the null check below turns
            // into an empty result.
            List<StoredMessage> messages = null;
            if (MailServerProtocol.POP3.equals(pop)) {
                messages = controller.getMailServer().getPop3Inbox(smcb).getMessages();
            } else if (MailServerProtocol.SMTP.equals(pop)) {
                messages = controller.getMailServer().getSmtpInbox(smcb).getMessages();
            }

            if (messages != null) {
                for (StoredMessage message : messages) {
                    MimeMail mimeMail = new MimeMail(message.getMimeMessage());
                    mimeMail.setId(message.getMimeMessage().getMessageID());
                    mimeMails.add(mimeMail);
                }
            }
        } catch (FolderException | MessagingException e) {
            LOG.error("Cannot read message folder for given smcb.", e);
        }
        return mimeMails;
    }

    /**
     * Returns the stored mail list that the matching account's getter hands out. A protocol with
     * no case falls through to a new empty list, and a null protocol makes the enum switch throw a
     * NullPointerException.
     */
    private List<StoredMail> readStoredMails(SMCBWithValidationResults smcb, MailServerProtocol pop) {

        switch (pop) {
            case POP3:
                return smcb.getKomLeData().getPop3Account().getStoredMails();

            case SMTP:
                return smcb.getKomLeData().getSmtpAccount().getStoredMails();
        }

        return new ArrayList<>();
    }

    /**
     * Looks for the first stored mail whose id equals mailId; the id must not be null for equals
     * to work on it.
     */
    private Optional<StoredMail> findStoredMail(SMCBWithValidationResults smcb, MailServerProtocol pop, String mailId) {
        return readStoredMails(smcb, pop).stream()
                .filter(m -> m.getId().equals(mailId))
                .findFirst();
    }

    /**
     * Reads the whole folder on every call and returns the first message whose Message-ID equals
     * mailId.
     */
    private Optional<MimeMail> findMail(SMCBWithValidationResults smcb, MailServerProtocol pop, String mailId) {
        return readMimeMails(smcb, pop).stream()
                .filter(m -> m.getId().equals(mailId))
                .findFirst();
    }

    @Path("card-types")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<CardType, String> getCardTypeValues() {

        // LinkedHashMap keeps insertion order, so the types reach the client in the order below.
        // Only these six types are offered, each with a fixed display label.
        Map<CardType, String> cardTypeValues = new LinkedHashMap<>();
        cardTypeValues.put(CardType.HBAX, "HBA G2");
        cardTypeValues.put(CardType.HBA_G21, "HBA G2.1");
        cardTypeValues.put(CardType.HBA_VK_ZOD, "ZOD_2.0");
        cardTypeValues.put(CardType.SMCB, "SMC-B G2");
        cardTypeValues.put(CardType.SMCB_G21, "SMC-B G2.1");
        cardTypeValues.put(CardType.HBA_VK_QSIG, "HBA-qSig");

        return cardTypeValues;
    }

    @Path("test/{smcbId}/{mailboxType}/{delay}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void setDelayForTest(@PathParam("smcbId") String smcbId,
                       @PathParam("mailboxType") MailServerProtocol pop,
                       @PathParam("delay") int delay) {

        // Only the account inside the card object returned by getSMCB gets the new delay. No
        // editSMCB call follows, and a protocol with no case changes nothing.
        SMCBWithValidationResults smcb = super.getSMCB(smcbId);

        switch (pop) {
            case POP3:
                smcb.getKomLeData().getPop3Account().setDelayForTest(delay);
                break;
            case SMTP:
                smcb.getKomLeData().getSmtpAccount().setDelayForTest(delay);
                break;
        }
    }

}
