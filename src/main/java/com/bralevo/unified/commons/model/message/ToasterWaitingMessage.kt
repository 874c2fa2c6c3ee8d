package com.bralevo.unified.commons.model.message

/**
 * A waiting message shown as a toaster; toasterWaitingMessages is the toaster's JSON as the
 * gateway sends it.
 */
class ToasterWaitingMessage(val toasterWaitingMessages: String) : Message
