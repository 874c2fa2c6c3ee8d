package com.bralevo.middle.configmanager

import com.bralevo.unified.commons.model.RegulationType

/**
 * An unknown regulation is read as DEFAULT.
 */
class RegulationTypeAdapter : EnumTypeAdapter<RegulationType>(RegulationType.values(), RegulationType.DEFAULT)
