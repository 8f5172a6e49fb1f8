/*
 * Marker interface for the password update screen, declaring no members.
 */
package com.prinono.scan.cn.ui.view

interface IUpdatePasswordView
