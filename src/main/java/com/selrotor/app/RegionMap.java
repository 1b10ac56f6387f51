/*
 * A static table filled once at class load and only read afterwards, so codeFromName and
 * isKnownName answer from the same seventeen entries.
 */
package com.selrotor.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a Russian region display name (Cyrillic) to its API region code (Latin).
 *
 * Unknown or null names fall back to "RU-SAM"; use {@link #isKnownName(String)}
 * to check a name first.
 */
public class RegionMap {

    /**
     * Keys must match exactly, including case, spacing and suffix, because lookups use plain
     * HashMap equality with no normalisation.
     */
    private static final Map<String, String> NAME_TO_CODE = new HashMap<>();

    static {
        NAME_TO_CODE.put("Самарская область", "RU-SAM");
        NAME_TO_CODE.put("Саратовская область", "RU-SAR");
        NAME_TO_CODE.put("Оренбургская область", "RU-ORE");
        NAME_TO_CODE.put("Нижегородская область", "RU-NIZ");
        NAME_TO_CODE.put("Пензенская область", "RU-PNZ");
        NAME_TO_CODE.put("Ульяновская область", "RU-ULY");
        NAME_TO_CODE.put("Кировская область", "RU-KIR");
        NAME_TO_CODE.put("Пермский край", "RU-PER");
        NAME_TO_CODE.put("Республика Татарстан", "RU-TA");
        NAME_TO_CODE.put("Республика Башкортостан", "RU-BA");
        NAME_TO_CODE.put("Удмуртская Республика", "RU-UD");
        NAME_TO_CODE.put("Чувашская Республика", "RU-CU");
        NAME_TO_CODE.put("Республика Мордовия", "RU-MO");
        NAME_TO_CODE.put("Республика Марий Эл", "RU-ME");
        NAME_TO_CODE.put("Волгоградская область", "RU-VGG");
        NAME_TO_CODE.put("Воронежская область", "RU-VOR");
        NAME_TO_CODE.put("Тамбовская область", "RU-TAM");
    }

    /**
     * A null name and an unlisted one, such as a listed name with a trailing space, both return
     * RU-SAM, so the result alone cannot tell a real match from the fallback.
     */
    public static String codeFromName(String name) {
        if (name == null) return "RU-SAM";
        String code = NAME_TO_CODE.get(name);
        return code != null ? code : "RU-SAM";
    }

    /**
     * Reads the same table as codeFromName; syncSettings uses it to reject names before they reach
     * the service.
     */
    public static boolean isKnownName(String name) {
        return name != null && NAME_TO_CODE.containsKey(name);
    }
}
