/*
 * Stages of an upgrade; initializing, transferring and upgrading each have their own failure
 * state.
 */
package com.galbedex.rcsdk.common.upgrade

//升级阶段
enum class UpgradeProgressState {
    IDLE,
    INITIALIZING,
    INITIALIZ_FAILED,
    TRANSFERRING,
    TRANSFER_SUCCESS,
    TRANSFER_FAILED,
    UPGRADING,
    UPGRADE_SUCCESS,
    UPGRADE_FAILED
}
