/*
 * Picks the one HBA or SMCB card that a signing context refers to, and reads the QES data from
 * such a card. findSingleCard asks the runtime connector for cards of four HBA and SMCB types that
 * are visible to the context's mandant and client system. When the caller names a card handle, it
 * narrows the result to that card, and it demands that exactly one card remains. getQesData then
 * reads the QES data from whichever of the HBA or SMCB views the card has.
 */
package de.prinotor.puppetry.controller.cardlookup;

import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardLookup {

    private static final Logger logger = LoggerFactory.getLogger(CardLookup.class);

    private CardLookup() {
    }

    /**
     * Declares the ConnectorExceptions thrown below, which its callers catch.
     */
    public static PluggedCard findSingleCard(ContextType ctx,
                                             RuntimeConnector con,
                                             Optional<String> card) throws ConnectorException {
        logger.debug("search for HBA and SMCB cards in context");

        // The search covers only these four types, so a card of any other type is never returned,
        // even when its handle is given.
        var cardTypesParameter = new ArrayList<CardType>();
        cardTypesParameter.add(CardType.SMCB);
        cardTypesParameter.add(CardType.SMCB_G21);
        cardTypesParameter.add(CardType.HBA_G21);
        cardTypesParameter.add(CardType.HBAX);

        var cardsFound = con.findCards(ctx.getMandantId(),
                ctx.getClientSystemId(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                cardTypesParameter);

        // With a handle, only the cards matching it remain. For example, with two SMCBs plugged
        // and the handle of one given, one card remains; without a handle both remain and the call
        // fails below.
        if (card.isPresent()) {
            cardsFound = cardsFound.stream()
                    .filter(x -> x.getCardHandle().equals(card.get()))
                    .collect(Collectors.toList());
        }

        logger.debug("Gefundene SMCB- und HBA-Karten: {}", cardsFound.size());

        if (cardsFound.isEmpty()) {
            throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED,
                    "Es wurde keine HBA oder SMCB gefunden, anhand der das simulierte Antwortverhalten abgebildet werden kann.");
        }

        // An empty result gives E4008 and more than one gives E4021, so the get(0) below always
        // sees exactly one card.
        if (cardsFound.size() > 1) {
            throw new ConnectorException(ConError.E4021_INVALID_CONTEXT_PARAMATER,
                    "Es wurden mehrere gesteckte HBAs oder SMCBs gefunden, daher kann kein Antwortverhalten abgebildet werden. Bitte nur eine HBA oder SMCB stecken!");
        }

        return cardsFound.get(0);
    }

    public static QesData getQesData(PluggedCard card) {
        QesData qesData = null;
        // HBA is checked before SMCB, and a card that is neither yields null, so callers must
        // handle a null result.
        if (card.isHBA()) {
            qesData = card.getHBA().getQesData();
        } else if (card.isSMCB()) {
            qesData = card.getSMCB().getQesData();
        }
        return qesData;
    }
}
