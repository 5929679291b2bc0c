/*
 * Family-circle entry whose name, role and permission are plain strings.
 */
package com.privifen.eldercaremanager.util

data class FamilyMember(val name: String, val role: String, val permission: String)
