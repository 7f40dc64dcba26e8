/*
 * No-argument callback that forwards a refresh request to the given view model.
 */
package com.example.tripforfun

internal class SocialProfileRefreshAction(
    private val viewModel: SocialProfileViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
