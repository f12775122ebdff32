package com.galbedex.rcsdk.common.upgrade

import com.galbedex.rcsdk.common.error.SkyException

//升级进度：进度百分比、所处阶段，失败时带错误
data class UpgradeInfo(val progress: Int, val state: UpgradeProgressState, val error: SkyException?)
