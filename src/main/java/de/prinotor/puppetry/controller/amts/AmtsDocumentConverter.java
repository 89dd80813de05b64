/*
 * Converts a medication plan between the JSON-side object model and generated XML binding classes,
 * in both directions. fillDataset builds an XML MP from the EHC's JSON MP, turning empty strings
 * into null, and stores the marshalled result and version in the EHC's XMLDataset. loadFromBytes
 * and fromXml go the other way: the XML is unmarshalled, and copyFromXml fills an MP through the
 * fromXml* helpers. Section entries carry a medication, recipe or free-text part, and
 * copyTypeFields handles the fields they share. Dates pass through toXmlDate and toDate, which
 * drop time zone and milliseconds.
 */
package de.prinotor.puppetry.controller.amts;

import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.amts.json.A;
import de.prinotor.puppetry.domain.config.card.amts.json.M;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;
import de.prinotor.puppetry.domain.config.card.amts.json.MeTyp;
import de.prinotor.puppetry.domain.config.card.amts.json.O;
import de.prinotor.puppetry.domain.config.card.amts.json.P;
import de.prinotor.puppetry.domain.config.card.amts.json.R;
import de.prinotor.puppetry.domain.config.card.amts.json.S;
import de.prinotor.puppetry.domain.config.card.amts.json.U;
import de.prinotor.puppetry.domain.config.card.amts.json.W;
import de.prinotor.puppetry.domain.config.card.amts.json.X;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between the JSON representation of the medication plan and the dranovia AMTS XML document.
 */
public class AmtsDocumentConverter extends BaseConverter {

  /**
   * The only use of this logger is the error branch of toXmlDate.
   */
  private static final Logger log = LoggerFactory.getLogger(AmtsDocumentConverter.class);

  /**
   * fillDataset writes this same literal into the dataset, so changing one without the other makes
   * them disagree.
   */
  @Override
  protected String getVersion() {
    return "1.6.0";
  }

  @Override
  public void fillDataset(EHC ehc) {
    // Both values are read up front; xmldata may be null here and is created further down only if
    // there is plan data to store.
    XMLDataset xmldata = ehc.getAmts().getXmldata();
    MP data = ehc.getAmts().getData();

    // With no JSON plan the EHC is left untouched, including any XML dataset it already holds.
    if (data != null) {
      de.dranovia.ws.fa.amtss.amts_document.v1.MP mp = new de.dranovia.ws.fa.amtss.amts_document.v1.MP();
      // An empty string from the JSON side is treated as absent and set as null; the same rule is
      // applied to most string fields below.
      mp.setV("".equals(data.getV()) ? null : data.getV());
      mp.setAttributeU("".equals(data.getAttributeU()) ? null : data.getAttributeU());
      mp.setL("".equals(data.getL()) ? null : data.getL());
      mp.setLlcs("".equals(data.getLlcs()) ? null : data.getLlcs());
      mp.setLccs("".equals(data.getLccs()) ? null : data.getLccs());
      mp.setIv("".equals(data.getIv()) ? null : data.getIv());
      mp.setOid("".equals(data.getOid()) ? null : data.getOid());
      mp.setOn("".equals(data.getOn()) ? null : data.getOn());
      mp.setSo("".equals(data.getSo()) ? null : data.getSo());
      mp.setKo("".equals(data.getKo()) ? null : data.getKo());
      // Each helper returns null when its part is missing in data, so the XML MP gets no patient,
      // author or organization instead of an empty one.
      mp.setP(toXmlPatient(data));
      mp.setA(toXmlAuthor(data));
      mp.setO(toXmlOrganization(data));

      if (data.getU() != null) {
        // The list is cleared before it is refilled, so only entries taken from data end up in it.
        mp.getU().clear();
        for (U u : data.getU()) {
          de.dranovia.ws.fa.amtss.amts_document.v1.MP.U u1 = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.U();
          u1.setQ("".equals(u.getQ()) ? null : u.getQ());
          u1.setRe("".equals(u.getRe()) ? null : u.getRe());
          u1.setSu("".equals(u.getSu()) ? null : u.getSu());
          mp.getU().add(u1);
        }
      }

      if (data.getS() != null) {
        mp.getS().clear();
        for (S s : data.getS()) {
          // Sections are converted one by one in input order, so the XML keeps the JSON section
          // order.
          de.dranovia.ws.fa.amtss.amts_document.v1.MP.S toXmlSection = toXmlSection(s);
          mp.getS().add(toXmlSection);
        }
      }

      // A missing dataset is created and attached to the EHC first, so the marshalled bytes are
      // reachable from the EHC afterwards.
      if (xmldata == null) {
        xmldata = new XMLDataset();
        ehc.getAmts().setXmldata(xmldata);
      }
      // The result replaces any earlier row data, so each call fully regenerates the XML from the
      // current JSON plan.
      xmldata.setRowData(marshal(mp, de.dranovia.ws.fa.amtss.amts_document.v1.MP.class));
      xmldata.setVersion("1.6.0");
    }
  }

  /**
   * Copies title and codes unchanged, without the empty-to-null rule, and turns each JSON entry
   * into zero to three XML entries. An entry with both M and X set produces an M element followed
   * by an X element. An entry with none of the three is dropped.
   */
  private de.dranovia.ws.fa.amtss.amts_document.v1.MP.S toXmlSection(S s) {
    de.dranovia.ws.fa.amtss.amts_document.v1.MP.S s1 = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.S();
    s1.setT(s.getT());
    s1.setC(s.getC());
    s1.setCs(s.getCs());

    if (s.getmOrXOrR() != null) {
      s1.getMOrXOrR().clear();
      for (MeTyp typ : s.getmOrXOrR()) {
        // entries without medication, recipe or free text are skipped
        if (typ.getM() == null && typ.getR() == null && typ.getX() == null) {
          continue;
        }

        // The three branches are independent rather than exclusive, which is why one JSON entry
        // can yield several XML entries.
        if (typ.getM() != null) {
          de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M m = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M();
          if (typ.getM().getW() != null) {
            m.getW().clear();
            for (W w : typ.getM().getW()) {
              de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M.W w1 = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M.W();
              w1.setGwe("".equals(w.getGwe()) ? null : w.getGwe());
              w1.setS("".equals(w.getS()) ? null : w.getS());
              w1.setW("".equals(w.getW()) ? null : w.getW());
              m.getW().add(w1);
            }
          }

          // P is copied only when present, so the XML object keeps its own default otherwise.
          if (typ.getM().getP() != null) {
            m.setP(typ.getM().getP());
          }

          m.setPs("".equals(typ.getM().getPs()) ? null : typ.getM().getPs());
          m.setA("".equals(typ.getM().getA()) ? null : typ.getM().getA());
          m.setF("".equals(typ.getM().getF()) ? null : typ.getM().getF());
          m.setFs("".equals(typ.getM().getFs()) ? null : typ.getM().getFs());
          m.setFd("".equals(typ.getM().getFd()) ? null : typ.getM().getFd());
          m.setM("".equals(typ.getM().getM()) ? null : typ.getM().getM());
          m.setD("".equals(typ.getM().getD()) ? null : typ.getM().getD());
          m.setV("".equals(typ.getM().getV()) ? null : typ.getM().getV());
          m.setH("".equals(typ.getM().getH()) ? null : typ.getM().getH());
          m.setT("".equals(typ.getM().getT()) ? null : typ.getM().getT());
          m.setDu("".equals(typ.getM().getDu()) ? null : typ.getM().getDu());
          m.setDus("".equals(typ.getM().getDus()) ? null : typ.getM().getDus());
          m.setDud("".equals(typ.getM().getDud()) ? null : typ.getM().getDud());
          m.setI("".equals(typ.getM().getI()) ? null : typ.getM().getI());
          m.setR("".equals(typ.getM().getR()) ? null : typ.getM().getR());
          m.setX("".equals(typ.getM().getX()) ? null : typ.getM().getX());

          // Shared fields are copied after the medication-specific ones; the helper only touches
          // fields of the common base type.
          copyTypeFields(m, typ);
          s1.getMOrXOrR().add(m);
        }

        if (typ.getR() != null) {
          de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.R r = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.R();
          r.setT("".equals(typ.getR().getT()) ? null : typ.getR().getT());
          r.setX("".equals(typ.getR().getX()) ? null : typ.getR().getX());
          copyTypeFields(r, typ);
          s1.getMOrXOrR().add(r);
        }

        if (typ.getX() != null) {
          de.dranovia.ws.fa.amtss.amts_document.v1.MeTyp typ1 = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.X();
          // copyTypeFields below sets Ied again with toXmlDate, so the value that remains is the
          // one without time zone and milliseconds.
          typ1.setIed(typ.getIed() != null ? toXmlGregorianCalendar(typ.getIed()) : null);
          ((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.X) typ1)
              .setT("".equals(typ.getX().getT()) ? null : typ.getX().getT());
          copyTypeFields(typ1, typ);
          s1.getMOrXOrR().add(typ1);
        }
      }
    }

    return s1;
  }

  /**
   * The first parameter is the XML target and the second the JSON source. A null Dm leaves the
   * target's Dm unchanged. Null Bmp or Hi become false, so reading the XML back gives false, not
   * null. The three dates pass through toXmlDate, which drops time zone and milliseconds.
   */
  private void copyTypeFields(de.dranovia.ws.fa.amtss.amts_document.v1.MeTyp typ, MeTyp typ1) {
    if (typ1.getDm() != null) {
      typ.setDm(typ1.getDm());
    }
    typ.setEd(typ1.getEd() != null ? toXmlDate(typ1.getEd()) : null);
    typ.setIed(typ1.getIed() != null ? toXmlDate(typ1.getIed()) : null);
    typ.setIcd(typ1.getIcd() != null ? toXmlDate(typ1.getIcd()) : null);
    typ.setKo("".equals(typ1.getKo()) ? null : typ1.getKo());
    typ.setBmp(typ1.isBmp() == null ? false : typ1.isBmp());
    typ.setHi(typ1.isHi() == null ? false : typ1.isHi());
  }

  /**
   * Returns null when the plan has no organization. Optional non-string fields are set only when
   * non-null, so the target keeps its defaults otherwise. W and C are copied as they are, so an
   * empty string stays empty instead of becoming null.
   */
  private de.dranovia.ws.fa.amtss.amts_document.v1.MP.O toXmlOrganization(MP mp) {
    if (mp.getO() != null) {
      de.dranovia.ws.fa.amtss.amts_document.v1.MP.O o = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.O();
      o.setAi("".equals(mp.getO().getAi()) ? null : mp.getO().getAi());
      if (mp.getO().getAid() != null) {
        o.setAid(mp.getO().getAid());
      }
      o.setP("".equals(mp.getO().getP()) ? null : mp.getO().getP());
      if (mp.getO().getPd() != null) {
        o.setPd(mp.getO().getPd() == null ? false : mp.getO().getPd());
      }
      o.setB("".equals(mp.getO().getB()) ? null : mp.getO().getB());
      if (mp.getO().getBd() != null) {
        o.setBd(mp.getO().getBd());
      }
      o.setW(mp.getO().getW());
      if (mp.getO().getWd() != null) {
        o.setWd(mp.getO().getWd());
      }
      if (mp.getO().getH() != null) {
        o.setH(mp.getO().getH());
      }
      if (mp.getO().getHd() != null) {
        o.setHd(mp.getO().getHd());
      }
      o.setC(mp.getO().getC());
      // Cda and Et go through toXmlGregorianCalendar rather than toXmlDate, so they are not passed
      // through the time zone and millisecond stripping.
      o.setCda(mp.getO().getCda() != null ? toXmlGregorianCalendar(mp.getO().getCda()) : null);
      if (mp.getO().getCd() != null) {
        o.setCd(mp.getO().getCd());
      }
      o.setX("".equals(mp.getO().getX()) ? null : mp.getO().getX());
      if (mp.getO().getXd() != null) {
        o.setXd(mp.getO().getXd());
      }
      o.setEt(mp.getO().getEt() != null ? toXmlGregorianCalendar(mp.getO().getEt()) : null);
      return o;
    }
    return null;
  }

  /**
   * Returns null without an author. Only T is a date and goes through toXmlDate; every string
   * field follows the empty-to-null rule.
   */
  private de.dranovia.ws.fa.amtss.amts_document.v1.MP.A toXmlAuthor(MP mp) {
    if (mp.getA() != null) {
      de.dranovia.ws.fa.amtss.amts_document.v1.MP.A physician = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.A();
      physician.setT(mp.getA().getT() != null ? toXmlDate(mp.getA().getT()) : null);
      physician.setN("".equals(mp.getA().getN()) ? null : mp.getA().getN());
      physician.setS("".equals(mp.getA().getS()) ? null : mp.getA().getS());
      physician.setZ("".equals(mp.getA().getZ()) ? null : mp.getA().getZ());
      physician.setC("".equals(mp.getA().getC()) ? null : mp.getA().getC());
      physician.setP("".equals(mp.getA().getP()) ? null : mp.getA().getP());
      physician.setE("".equals(mp.getA().getE()) ? null : mp.getA().getE());
      physician.setLanr("".equals(mp.getA().getLanr()) ? null : mp.getA().getLanr());
      physician.setIdf("".equals(mp.getA().getIdf()) ? null : mp.getA().getIdf());
      physician.setKik("".equals(mp.getA().getKik()) ? null : mp.getA().getKik());
      return physician;
    }
    return null;
  }

  /**
   * Returns null without a patient. Sd defaults to false when unset.
   */
  private de.dranovia.ws.fa.amtss.amts_document.v1.MP.P toXmlPatient(MP mp) {
    if (mp.getP() != null) {
      de.dranovia.ws.fa.amtss.amts_document.v1.MP.P p = new de.dranovia.ws.fa.amtss.amts_document.v1.MP.P();
      p.setG("".equals(mp.getP().getG()) ? null : mp.getP().getG());
      p.setF("".equals(mp.getP().getF()) ? null : mp.getP().getF());
      p.setEgk("".equals(mp.getP().getEgk()) ? null : mp.getP().getEgk());
      // The birth date is written as text through formatDate, and fromXmlPatient reads it back
      // with parseDate.
      p.setB(mp.getP().getB() == null ? null : formatDate(mp.getP().getB()));
      p.setS("".equals(mp.getP().getS()) ? null : mp.getP().getS());
      p.setSd(mp.getP().isSd() == null ? false : mp.getP().isSd());
      p.setT("".equals(mp.getP().getT()) ? null : mp.getP().getT());
      p.setV("".equals(mp.getP().getV()) ? null : mp.getP().getV());
      p.setZ("".equals(mp.getP().getZ()) ? null : mp.getP().getZ());
      return p;
    }
    return null;
  }

  /**
   * Always starts from a new MP, so nothing from an earlier plan can carry over, unlike
   * loadFromBytes.
   */
  public MP fromXml(de.dranovia.ws.fa.amtss.amts_document.v1.MP mp) {
    MP mp1 = new MP();
    copyFromXml(mp1, mp);
    return mp1;
  }

  /**
   * Fills the caller's MP in place from the unmarshalled XML. The cast assumes the bytes hold an
   * MP root.
   */
  @Override
  public void loadFromBytes(byte[] bytes, MP mp) {
    copyFromXml(mp, (de.dranovia.ws.fa.amtss.amts_document.v1.MP) unmarshal(bytes,
        de.dranovia.ws.fa.amtss.amts_document.v1.MP.class));
  }

  /**
   * A null XML document leaves mp unchanged.
   */
  protected void copyFromXml(MP mp, de.dranovia.ws.fa.amtss.amts_document.v1.MP xml) {
    if (xml == null) {
      return;
    }
    if (mp == null) {
      mp = new MP();
      mp.setOid("1.2.276.0.76.7.7");
    }
    // Optional fields use isSet so that absent XML values become null rather than a binding
    // default; V, L, Iv and the rest follow this pattern.
    mp.setV(xml.isSetV() ? xml.getV() : null);
    mp.setAttributeU(xml.getAttributeU());
    mp.setL(xml.isSetL() ? xml.getL() : null);
    mp.setLlcs(xml.isSetLlcs() ? xml.getLlcs() : null);
    mp.setLccs(xml.isSetLccs() ? xml.getLccs() : null);
    mp.setIv(xml.isSetIv() ? xml.getIv() : null);
    mp.setOid(xml.isSetOid() ? xml.getOid() : null);
    mp.setOn(xml.isSetOn() ? xml.getOn() : null);
    mp.setSo(xml.isSetSo() ? xml.getSo() : null);
    mp.setKo(xml.getKo());
    mp.setP(fromXmlPatient(xml.getP()));
    mp.setA(fromXmlAuthor(xml.getA()));
    mp.setO(fromXmlOrganization(xml.getO()));
    // When the XML has no U entries, the existing U list of mp is left as it was rather than
    // cleared; S below behaves the same way.
    if (xml.isSetU()) {
      mp.setU(new ArrayList<>());
      for (de.dranovia.ws.fa.amtss.amts_document.v1.MP.U u : xml.getU()) {
        U u1 = new U();
        u1.setQ(u.getQ());
        u1.setRe(u.getRe());
        u1.setSu(u.getSu());
        mp.getU().add(u1);
      }
    }
    if (xml.isSetS()) {
      mp.setS(new ArrayList<>());
      for (de.dranovia.ws.fa.amtss.amts_document.v1.MP.S s : xml.getS()) {
        mp.getS().add(fromXmlSection(s));
      }
    }
  }

  /**
   * Each XML entry becomes exactly one MeTyp whose M, R or X part is chosen by the entry's runtime
   * class. A JSON entry that held both M and R therefore comes back as two entries. Shared fields
   * are copied first for every entry.
   */
  private S fromXmlSection(de.dranovia.ws.fa.amtss.amts_document.v1.MP.S s) {
    if (s != null) {
      S s1 = new S();
      s1.setT(s.getT());
      s1.setC(s.getC());
      s1.setCs(s.isSetCs() ? s.getCs() : null);
      if (s.isSetMOrXOrR()) {
        s1.setmOrXOrR(new ArrayList<>());
        for (de.dranovia.ws.fa.amtss.amts_document.v1.MeTyp typ : s.getMOrXOrR()) {
          MeTyp typ1 = new MeTyp();
          typ1.setDm(typ.isSetDm() ? typ.getDm() : null);
          typ1.setEd(toDate(typ.getEd()));
          typ1.setIed(toDate(typ.getIed()));
          typ1.setIcd(toDate(typ.getIcd()));
          typ1.setKo(typ.getKo());
          // isSet keeps an unset Bmp or Hi as null, whereas the writing side sends them as false.
          typ1.setBmp(typ.isSetBmp() ? typ.isBmp() : null);
          typ1.setHi(typ.isSetHi() ? typ.isHi() : null);

          // Field copies for the medication repeat the cast; optional ones such as P, Ps, Fs and
          // Dus use isSet so that an absent value stays null.
          if (typ instanceof de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) {
            typ1.setM(new M());
            if (((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).isSetW()) {
              typ1.getM().setW(new ArrayList<>());
              for (de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M.W w : ((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ)
                  .getW()) {
                W w1 = new W();
                w1.setGwe(w.getGwe());
                w1.setS(w.getS());
                w1.setW(w.getW());
                typ1.getM().getW().add(w1);
              }
            }
            typ1.getM().setP(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).isSetP()
                ? ((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getP() : null);
            typ1.getM().setPs(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).isSetPs()
                ? ((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getPs() : null);
            typ1.getM().setA(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getA());
            typ1.getM().setF(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getF());
            typ1.getM().setFs(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).isSetFs()
                ? ((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getFs() : null);
            typ1.getM().setFd(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getFd());
            typ1.getM().setM(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getM());
            typ1.getM().setD(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getD());
            typ1.getM().setV(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getV());
            typ1.getM().setH(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getH());
            typ1.getM().setT(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getT());
            typ1.getM().setDu(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getDu());
            typ1.getM().setDus(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).isSetDus()
                ? ((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getDus() : null);
            typ1.getM().setDud(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getDud());
            typ1.getM().setI(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getI());
            typ1.getM().setR(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getR());
            typ1.getM().setX(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.M) typ).getX());
          }
          if (typ instanceof de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.R) {
            typ1.setR(new R());
            typ1.getR().setT(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.R) typ).getT());
            typ1.getR().setX(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.R) typ).getX());
          }
          if (typ instanceof de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.X) {
            typ1.setX(new X());
            typ1.getX().setT(((de.dranovia.ws.fa.amtss.amts_document.v1.MP.S.X) typ).getT());
          }
          // Entries are appended in XML order, including ones whose class matched none of the
          // three checks, which then carry only the shared fields.
          s1.getmOrXOrR().add(typ1);
        }
      }
      return s1;
    }
    return null;
  }

  /**
   * Returns null for a missing organization. The optional flag and value fields use isSet, so an
   * unset one is null, not a default.
   */
  private O fromXmlOrganization(de.dranovia.ws.fa.amtss.amts_document.v1.MP.O o) {
    if (o != null) {
      O o1 = new O();
      o1.setAi(o.isSetAi() ? o.getAi() : null);
      o1.setAid(o.isSetAid() ? o.getAid() : null);
      o1.setP(o.getP());
      o1.setPd(o.isSetPd() ? o.getPd() : null);
      o1.setB(o.getB());
      o1.setBd(o.isSetBd() ? o.getBd() : null);
      o1.setW(o.getW());
      o1.setWd(o.isSetWd() ? o.getWd() : null);
      o1.setH(o.isSetH() ? o.getH() : null);
      o1.setHd(o.isSetHd() ? o.getHd() : null);
      o1.setC(o.getC());
      o1.setCda(toDate(o.getCda()));
      o1.setCd(o.isSetCd() ? o.getCd() : null);
      o1.setX(o.getX());
      o1.setXd(o.isSetXd() ? o.getXd() : null);
      o1.setEt(toDate(o.getEt()));
      return o1;
    }
    return null;
  }

  /**
   * Returns null without an author; the fields are copied one to one, and T is converted back to a
   * Date.
   */
  private A fromXmlAuthor(de.dranovia.ws.fa.amtss.amts_document.v1.MP.A xml) {
    if (xml != null) {
      A physician = new A();
      physician.setT(toDate(xml.getT()));
      physician.setN(xml.getN());
      physician.setS(xml.getS());
      physician.setZ(xml.getZ());
      physician.setC(xml.getC());
      physician.setP(xml.getP());
      physician.setE(xml.getE());
      physician.setLanr(xml.getLanr());
      physician.setIdf(xml.getIdf());
      physician.setKik(xml.getKik());
      return physician;
    }
    return null;
  }

  /**
   * Returns null without a patient. The birth date text is parsed back into a Date.
   */
  private P fromXmlPatient(de.dranovia.ws.fa.amtss.amts_document.v1.MP.P p) {
    if (p != null) {
      P p1 = new P();
      p1.setG(p.getG());
      p1.setF(p.getF());
      p1.setEgk(p.getEgk());
      p1.setB(parseDate(p.getB()));
      p1.setS(p.getS());
      p1.setSd(p.isSd());
      p1.setT(p.getT());
      p1.setV(p.getV());
      p1.setZ(p.getZ());
      return p1;
    }
    return null;
  }

  /**
   * Returns an empty string for null, although toXmlPatient already checks for null before
   * calling.
   */
  private String formatDate(Date date) {
    return date != null ? dateFormat.format(date) : "";
  }

  // XML date without timezone and milliseconds
  private XMLGregorianCalendar toXmlDate(Date date) {
    // A null date yields null so that callers can set optional XML fields directly.
    if (date == null) {
      return null;
    }

    XMLGregorianCalendar xmlCalendar = null;
    try {
      // The calendar uses the JVM default time zone, so the local wall-clock time of the Date is
      // kept.
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTime(date);
      xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
      // Removing zone and milliseconds makes 10:15:30.250 at offset +01:00 serialize as 10:15:30
      // with no offset.
      xmlCalendar.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
      xmlCalendar.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
    } catch (DatatypeConfigurationException e) {
      // A factory failure is logged and turned into null, so the field is left out instead of the
      // conversion stopping.
      log.error("Unable to parse date to XML. Reason: " + e.getMessage(), e);
      return null;
    }
    return xmlCalendar;
  }

  /**
   * A calendar without a time zone is read in the JVM default zone, so a value written by
   * toXmlDate reads back as the same local time without its milliseconds.
   */
  private Date toDate(XMLGregorianCalendar calendar) {
    if (calendar != null) {
      return calendar.toGregorianCalendar().getTime();
    }
    return null;
  }
}
