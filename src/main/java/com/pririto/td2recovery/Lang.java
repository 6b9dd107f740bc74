/*
 * Chooses Russian or English user text from the device locale. stage turns stage keys into labels,
 * and error turns raw error strings into advice for the user. error checks substrings in a fixed
 * order, and the first match wins.
 */
package com.pririto.td2recovery;

import android.content.Context;

import java.util.Locale;

final class Lang {
    /**
     * Russian is returned only when the configuration locale's language is exactly "ru"; a null
     * locale or any other language gets the English text.
     */
    static String t(Context c, String ru, String en) {
        Locale l = c.getResources().getConfiguration().locale;
        return l != null && "ru".equals(l.getLanguage()) ? ru : en;
    }
    /**
     * Three USB setup keys share one label, and any key not listed, including an empty string,
     * falls through to the idle "Ready to connect" label.
     */
    static String stage(Context c, String s) {
        switch (s) {
            case "prepare": case "chip": case "applet": return t(c, "Подготовка USB", "Preparing USB");
            case "write": return t(c, "Запись прошивки", "Writing firmware");
            case "verify": return t(c, "Проверка всей памяти", "Verifying full flash");
            case "boot": return t(c, "Включение загрузки", "Enabling flash boot");
            case "connect": return t(c, "Соединение по Bluetooth", "Connecting via Bluetooth");
            case "identity": return t(c, "Серийный номер и оборудование", "Serial number & hardware");
            case "versions": return t(c, "Версии программного обеспечения", "Software versions");
            case "status": return t(c, "Чтение статуса", "Reading status");
            case "voltage": return t(c, "Напряжение питания", "Supply voltage");
            case "complete": return t(c, "Готово", "Complete");
            case "error": return t(c, "Не завершено", "Not completed");
            case "interrupted": return t(c, "Предыдущая операция прервана", "Previous operation interrupted");
            default: return t(c, "Готов к подключению", "Ready to connect");
        }
    }
    /**
     * Matches by substring, so the order of checks decides the outcome. For example, "IOException:
     * USB_PERMISSION_OR_DISCONNECTED" reaches the USB branch. A message that also contains "read
     * failed" gets the Bluetooth advice instead, because that check comes first. "BOOT_VERIFY"
     * matches nothing and gets the generic text.
     */
    static String error(Context c, String e) {
        if (e.contains("BIN_SIZE")) return t(c,
                "Нужен полный BIN размером 1 048 576 байт (1 МиБ). DOWNLOAD.BIN и ZIP — не полные дампы.",
                "Select a full 1,048,576-byte (1 MiB) BIN dump. DOWNLOAD.BIN and ZIP packages are not full dumps.");
        // Both keys mean writing never started, so the user is told nothing was changed.
        if (e.contains("MCU_UNSUPPORTED") || e.contains("FLASH_GEOMETRY"))
            return t(c, "Этот микроконтроллер не поддерживается. Запись не началась.", "This microcontroller is not supported. Writing has not started.");
        if (e.contains("BUNDLED_IMAGE_INTEGRITY"))
            return t(c, "Встроенный образ повреждён. Установите приложение заново.", "The bundled image is damaged. Reinstall the app.");
        if (e.contains("ROM_REQUIRED") || e.contains("FLASH_LOCKED"))
            return t(c, "Переведите прибор в режим восстановления.", "Put the adapter into recovery mode.");
        if (e.contains("FLASH_VERIFY"))
            return t(c, "Прочитанные данные не совпали с выбранным BIN. Загрузка не включена: можно повторить восстановление.",
                    "Flash readback differs from the selected BIN. Flash boot was not enabled; recovery can be repeated.");
        if (e.contains("BT_TIMEOUT") || e.contains("read failed") || e.contains("socket closed"))
            return t(c, "Прибор не ответил вовремя. Проверьте питание и закройте другие диагностические приложения.",
                    "The adapter did not respond in time. Check its power and close other diagnostic apps.");
        if (e.contains("USB")) return t(c, "Соединение USB прервано. Проверьте кабель, OTG и питание. Автоматической повторной записи не будет.",
                "USB connection interrupted. Check the cable, OTG and power. Writing will not restart automatically.");
        return t(c, "Операция не завершена. Подробности доступны в отчёте.", "The operation did not complete. Details are available in the report.");
    }
    private Lang() {}
}
