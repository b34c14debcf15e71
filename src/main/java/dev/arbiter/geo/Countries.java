package dev.arbiter.geo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static country reference data: ISO 3166-1 alpha-2 country code to numeric code,
 * two-letter continent code, and English short name.
 *
 * <p>This is derived data, not code: a packed {@code String} table parsed once at
 * class-init into a {@code Map<String, Country>}. Each row is fixed-width —
 * 2-char alpha-2, 3-char numeric, 2-char continent, English name to end-of-row — so
 * parsing is deterministic substring work, not a regex.
 *
 * <p>Continent codes: AF Africa, AM Americas, AS Asia, EU Europe, OC Oceania,
 * AN Antarctica.
 *
 * <p>A numeric code of {@code "000"} marks an entry without one; such entries have
 * {@code numeric()} null.
 */
public final class Countries {

    /** One country: alpha-2, optional numeric code, continent, English name. */
    public record Country(String code, String numeric, String continent, String name) {}

    private Countries() {}

    /**
     * Declared above the static block because static initializers run in textual order; placed
     * below it, the map would still be null when the block fills it. With the default 0.75 load
     * factor, 384 slots hold 288 entries before a resize, more than the 250 rows in PACKED.
     */
    private static final Map<String, Country> BY_CODE = new HashMap<>(384);

    /** Kosovo's row; it has no numeric code, hence {@code 000}. */
    private static final String KOSOVO = "XK000EUKosovo\n";

    /**
     * The reference data: one fixed-width 2+3+2+name record per row, rows separated by
     * {@code \n}.
     */
    private static final String PACKED =
        // Widths: 2-char alpha, 3-char numeric ("000" when there is none), 2-char continent, name.
        KOSOVO +
        "AF004ASAfghanistan\n" +
        "AX248EUAland Islands\n" +
        "AL008EUAlbania\n" +
        "DZ012AFAlgeria\n" +
        "AS016OCAmerican Samoa\n" +
        "AD020EUAndorra\n" +
        "AO024AFAngola\n" +
        "AI660AMAnguilla\n" +
        "AQ010ANAntarctica\n" +
        "AG028AMAntigua and Barbuda\n" +
        "AR032AMArgentina\n" +
        "AM051ASArmenia\n" +
        "AW533AMAruba\n" +
        "AU036OCAustralia\n" +
        "AT040EUAustria\n" +
        "AZ031ASAzerbaijan\n" +
        "BS044AMBahamas\n" +
        "BH048ASBahrain\n" +
        "BD050ASBangladesh\n" +
        "BB052AMBarbados\n" +
        "BY112EUBelarus\n" +
        "BE056EUBelgium\n" +
        "BZ084AMBelize\n" +
        "BJ204AFBenin\n" +
        "BM060AMBermuda\n" +
        "BT064ASBhutan\n" +
        "BO068AMBolivia\n" +
        "BQ535AMCaribbean Netherlands\n" +
        "BA070EUBosnia and Herzegovina\n" +
        "BW072AFBotswana\n" +
        "BV074AMBouvet Island\n" +
        "BR076AMBrazil\n" +
        "IO086AFBritish Indian Ocean Territory\n" +
        "BN096ASBrunei\n" +
        "BG100EUBulgaria\n" +
        "BF854AFBurkina Faso\n" +
        "BI108AFBurundi\n" +
        "CV132AFCabo Verde\n" +
        "KH116ASCambodia\n" +
        "CM120AFCameroon\n" +
        "CA124AMCanada\n" +
        "KY136AMCayman Islands\n" +
        "CF140AFCentral African Republic\n" +
        "TD148AFChad\n" +
        "CL152AMChile\n" +
        "CN156ASChina\n" +
        "CX162OCChristmas Island\n" +
        "CC166OCCocos Islands\n" +
        "CO170AMColombia\n" +
        "KM174AFComoros\n" +
        "CG178AFCongo\n" +
        "CD180AFDR Congo\n" +
        "CK184OCCook Islands\n" +
        "CR188AMCosta Rica\n" +
        "CI384AFCote d'Ivoire\n" +
        "HR191EUCroatia\n" +
        "CU192AMCuba\n" +
        "CW531AMCuracao\n" +
        "CY196ASCyprus\n" +
        "CZ203EUCzechia\n" +
        "DK208EUDenmark\n" +
        "DJ262AFDjibouti\n" +
        "DM212AMDominica\n" +
        "DO214AMDominican Republic\n" +
        "EC218AMEcuador\n" +
        "EG818AFEgypt\n" +
        "SV222AMEl Salvador\n" +
        "GQ226AFEquatorial Guinea\n" +
        "ER232AFEritrea\n" +
        "EE233EUEstonia\n" +
        "SZ748AFEswatini\n" +
        "ET231AFEthiopia\n" +
        "FK238AMFalkland Islands\n" +
        "FO234EUFaroe Islands\n" +
        "FJ242OCFiji\n" +
        "FI246EUFinland\n" +
        "FR250EUFrance\n" +
        "GF254AMFrench Guiana\n" +
        "PF258OCFrench Polynesia\n" +
        "TF260AFFrench Southern Territories\n" +
        "GA266AFGabon\n" +
        "GM270AFGambia\n" +
        "GE268ASGeorgia\n" +
        "DE276EUGermany\n" +
        "GH288AFGhana\n" +
        "GI292EUGibraltar\n" +
        "GR300EUGreece\n" +
        "GL304AMGreenland\n" +
        "GD308AMGrenada\n" +
        "GP312AMGuadeloupe\n" +
        "GU316OCGuam\n" +
        "GT320AMGuatemala\n" +
        "GG831EUGuernsey\n" +
        "GN324AFGuinea\n" +
        "GW624AFGuinea-Bissau\n" +
        "GY328AMGuyana\n" +
        "HT332AMHaiti\n" +
        "HM334OCHeard & McDonald Islands\n" +
        "VA336EUVatican City\n" +
        "HN340AMHonduras\n" +
        "HK344ASHong Kong\n" +
        "HU348EUHungary\n" +
        "IS352EUIceland\n" +
        "IN356ASIndia\n" +
        "ID360ASIndonesia\n" +
        "IR364ASIran\n" +
        "IQ368ASIraq\n" +
        "IE372EUIreland\n" +
        "IM833EUIsle of Man\n" +
        "IL376ASIsrael\n" +
        "IT380EUItaly\n" +
        "JM388AMJamaica\n" +
        "JP392ASJapan\n" +
        "JE832EUJersey\n" +
        "JO400ASJordan\n" +
        "KZ398ASKazakhstan\n" +
        "KE404AFKenya\n" +
        "KI296OCKiribati\n" +
        "KP408ASNorth Korea\n" +
        "KR410ASSouth Korea\n" +
        "KW414ASKuwait\n" +
        "KG417ASKyrgyzstan\n" +
        "LA418ASLaos\n" +
        "LV428EULatvia\n" +
        "LB422ASLebanon\n" +
        "LS426AFLesotho\n" +
        "LR430AFLiberia\n" +
        "LY434AFLibya\n" +
        "LI438EULiechtenstein\n" +
        "LT440EULithuania\n" +
        "LU442EULuxembourg\n" +
        "MO446ASMacao\n" +
        "MG450AFMadagascar\n" +
        "MW454AFMalawi\n" +
        "MY458ASMalaysia\n" +
        "MV462ASMaldives\n" +
        "ML466AFMali\n" +
        "MT470EUMalta\n" +
        "MH584OCMarshall Islands\n" +
        "MQ474AMMartinique\n" +
        "MR478AFMauritania\n" +
        "MU480AFMauritius\n" +
        "YT175AFMayotte\n" +
        "MX484AMMexico\n" +
        "FM583OCMicronesia\n" +
        "MD498EUMoldova\n" +
        "MC492EUMonaco\n" +
        "MN496ASMongolia\n" +
        "ME499EUMontenegro\n" +
        "MS500AMMontserrat\n" +
        "MA504AFMorocco\n" +
        "MZ508AFMozambique\n" +
        "MM104ASMyanmar\n" +
        "NA516AFNamibia\n" +
        "NR520OCNauru\n" +
        "NP524ASNepal\n" +
        "NL528EUNetherlands\n" +
        "NC540OCNew Caledonia\n" +
        "NZ554OCNew Zealand\n" +
        "NI558AMNicaragua\n" +
        "NE562AFNiger\n" +
        "NG566AFNigeria\n" +
        "NU570OCNiue\n" +
        "NF574OCNorfolk Island\n" +
        "MK807EUNorth Macedonia\n" +
        "MP580OCNorthern Mariana Islands\n" +
        "NO578EUNorway\n" +
        "OM512ASOman\n" +
        "PK586ASPakistan\n" +
        "PW585OCPalau\n" +
        "PS275ASPalestine\n" +
        "PA591AMPanama\n" +
        "PG598OCPapua New Guinea\n" +
        "PY600AMParaguay\n" +
        "PE604AMPeru\n" +
        "PH608ASPhilippines\n" +
        "PN612OCPitcairn\n" +
        "PL616EUPoland\n" +
        "PT620EUPortugal\n" +
        "PR630AMPuerto Rico\n" +
        "QA634ASQatar\n" +
        "RE638AFReunion\n" +
        "RO642EURomania\n" +
        "RU643EURussia\n" +
        "RW646AFRwanda\n" +
        "BL652AMSaint Barthelemy\n" +
        "SH654AFSaint Helena\n" +
        "KN659AMSaint Kitts and Nevis\n" +
        "LC662AMSaint Lucia\n" +
        "MF663AMSaint Martin\n" +
        "PM666AMSaint Pierre and Miquelon\n" +
        "VC670AMSaint Vincent and the Grenadines\n" +
        "WS882OCSamoa\n" +
        "SM674EUSan Marino\n" +
        "ST678AFSao Tome & Principe\n" +
        "SA682ASSaudi Arabia\n" +
        "SN686AFSenegal\n" +
        "RS688EUSerbia\n" +
        "SC690AFSeychelles\n" +
        "SL694AFSierra Leone\n" +
        "SG702ASSingapore\n" +
        "SX534AMSint Maarten\n" +
        "SK703EUSlovakia\n" +
        "SI705EUSlovenia\n" +
        "SB090OCSolomon Islands\n" +
        "SO706AFSomalia\n" +
        "ZA710AFSouth Africa\n" +
        "GS239AMSouth Georgia\n" +
        "SS728AFSouth Sudan\n" +
        "ES724EUSpain\n" +
        "LK144ASSri Lanka\n" +
        "SD729AFSudan\n" +
        "SR740AMSuriname\n" +
        "SJ744EUSvalbard & Jan Mayen\n" +
        "SE752EUSweden\n" +
        "CH756EUSwitzerland\n" +
        "SY760ASSyria\n" +
        "TW158ASTaiwan\n" +
        "TJ762ASTajikistan\n" +
        "TZ834AFTanzania\n" +
        "TH764ASThailand\n" +
        "TL626ASTimor-Leste\n" +
        "TG768AFTogo\n" +
        "TK772OCTokelau\n" +
        "TO776OCTonga\n" +
        "TT780AMTrinidad and Tobago\n" +
        "TN788AFTunisia\n" +
        "TR792ASTürkiye\n" +
        "TM795ASTurkmenistan\n" +
        "TC796AMTurks and Caicos Islands\n" +
        "TV798OCTuvalu\n" +
        "UG800AFUganda\n" +
        "UA804EUUkraine\n" +
        "AE784ASUnited Arab Emirates\n" +
        "GB826EUUnited Kingdom\n" +
        "US840AMUnited States\n" +
        "UM581OCU.S. Minor Outlying Islands\n" +
        "UY858AMUruguay\n" +
        "UZ860ASUzbekistan\n" +
        "VU548OCVanuatu\n" +
        "VE862AMVenezuela\n" +
        "VN704ASVietnam\n" +
        "VG092AMBritish Virgin Islands\n" +
        "VI850AMU.S. Virgin Islands\n" +
        "WF876OCWallis and Futuna\n" +
        "EH732AFWestern Sahara\n" +
        "YE887ASYemen\n" +
        "ZM894AFZambia\n" +
        "ZW716AFZimbabwe\n";

    /** Decodes {@link #PACKED} once into the lookup map. */
    static {
        // String.split drops trailing empty strings, so the final "\n" adds no empty row.
        for (String row : PACKED.split("\n")) {
            // A seven-character row such as "XK000EU" would have an empty name and is skipped;
            // anything shorter would make the substrings below throw.
            if (row.length() <= 7) continue;                        // too short to carry a name
            // Kept as text so leading zeros survive: "AF004ASAfghanistan" gives numeric "004", not
            // 4.
            String numeric = row.substring(2, 5);
            // Keyed by the alpha-2 exactly as written, so rows must be upper case for of() to find
            // them, and a repeated code replaces the earlier row. "AF004ASAfghanistan" becomes
            // code AF, numeric 004, continent AS, name Afghanistan. "XK000EUKosovo" gets a null
            // numeric.
            BY_CODE.put(row.substring(0, 2),
                    new Country(row.substring(0, 2), "000".equals(numeric) ? null : numeric,
                            row.substring(5, 7), row.substring(7)));
        }
    }

    /**
     * Detail for one alpha-2 code — numeric, continent, English name — or {@code null}
     * for a null or unrecognized code.
     */
    public static Country of(String alpha2) {
        return alpha2 == null ? null : BY_CODE.get(alpha2.toUpperCase(Locale.ROOT));
    }

    /** The continent code (e.g. {@code "EU"}) for an alpha-2, or {@code null} if unknown. */
    public static String continent(String alpha2) {
        // Goes through of(), so this lookup is case-insensitive too.
        Country c = of(alpha2);
        return c == null ? null : c.continent();
    }

    /**
     * The human continent name for a code — {@code "EU"} → {@code "Europe"}.
     * Unknown or null codes yield {@code "Unknown"}.
     */
    public static String continentName(String code) {
        // A switch on a null String throws NullPointerException, so null is mapped to the empty
        // string first. Matching here is case-sensitive: "eu" gives "Unknown", unlike of().
        return switch (code == null ? "" : code) {
            case "AF" -> "Africa";
            case "AM" -> "Americas";
            case "AS" -> "Asia";
            case "EU" -> "Europe";
            case "OC" -> "Oceania";
            case "AN" -> "Antarctica";
            default -> "Unknown";
        };
    }
}
