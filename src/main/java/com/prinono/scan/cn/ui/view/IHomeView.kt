/*
 * Contract for the home screen view, declaring no members.
 */
package com.prinono.scan.cn.ui.view

interface IHomeView {

   

}
