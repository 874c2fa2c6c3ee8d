package com.bralevo.middle.model.config

/**
 * Brand-defined htcmd commands.
 */
class CustomHtmlCmdConfig
