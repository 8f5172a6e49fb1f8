/*
 * Contract for the recommendation screen, exposing only its nullable RecyclerView.
 */
package com.prinono.scan.cn.ui.view

import androidx.recyclerview.widget.RecyclerView

interface IRecommendView {

   fun list_view(): RecyclerView?
}
