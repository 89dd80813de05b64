/*
 * Builds a RestMail with a subject, a text, one attachment and both notification requests,
 * converts it to a StoredMail and back, and checks that every value survives. The second test
 * leaves the notifications unset and expects the WITHOUT values after the same round trip, with
 * false passed to both conversions instead of true.
 */
package de.prinotor.puppetry.domain.mail;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A mail edited through the REST interface is stored as MIME message and read back unchanged.
 */
class RestMailTest {

    @Test
    void restMailSurvivesTheMimeStore() {
        StoredAttachment attachment = new StoredAttachment();
        attachment.setName("befund.txt");
        attachment.setType("text/plain");
        // The content is set as UTF-8 bytes and is compared the same way after reading back.
        attachment.setContentBytes("Befund".getBytes(StandardCharsets.UTF_8));

        RestMail mail = new RestMail();
        mail.setSubject("Arztbrief");
        mail.setContentText("Guten Tag");
        mail.setAttachments(Collections.singletonList(attachment));
        mail.setMessageDispositionNotification(MessageDispositionNotification.WITH_MESSAGE_DISPOSITION_NOTIFICATION);
        mail.setDeliveryStatusNotification(DeliveryStatusNotification.WITH_DELIVERY_STATUS_NOTIFICATION);

        RestMail read = new RestMail(new StoredMail(mail, true), true);

        // The id is compared too, so the stored form has to keep the id the new mail was given.
        assertThat(read.getId()).isEqualTo(mail.getId());
        assertThat(read.getSubject()).isEqualTo("Arztbrief");
        assertThat(read.getContentText()).isEqualTo("Guten Tag");
        assertThat(read.getMessageDispositionNotification()).isEqualTo(MessageDispositionNotification.WITH_MESSAGE_DISPOSITION_NOTIFICATION);
        assertThat(read.getDeliveryStatusNotification()).isEqualTo(DeliveryStatusNotification.WITH_DELIVERY_STATUS_NOTIFICATION);
        assertThat(read.getAttachments()).singleElement().satisfies(a -> {
            assertThat(a.getName()).isEqualTo("befund.txt");
            assertThat(new String(a.getContentBytes(), StandardCharsets.UTF_8)).isEqualTo("Befund");
        });
    }

    @Test
    void mailWithoutNotificationsCarriesNone() {
        RestMail mail = new RestMail();
        mail.setSubject("Ohne");
        // An empty text body must not stop the conversion either.
        mail.setContentText("");

        RestMail read = new RestMail(new StoredMail(mail, false), false);

        assertThat(read.getMessageDispositionNotification()).isEqualTo(MessageDispositionNotification.WITHOUT_MESSAGE_DISPOSITION_NOTIFICATION);
        assertThat(read.getDeliveryStatusNotification()).isEqualTo(DeliveryStatusNotification.WITHOUT_DELIVERY_STATUS_NOTIFICATION);
    }
}
