package com.bralevo.unified.commons.model

/**
 * The regulation a brand runs under, with the date-time format its texts use.
 */
enum class RegulationType(val dateTimeFormat: String) {
    DEFAULT("dd/MM/yyyy HH:mm"),
    DK("dd-MM-yyyy HH:mm:ss")
}
