/*
 * Renders the sign-in, sign-up, email-verification and password-reset forms, choosing which one to
 * show from the view model's state. Email and name come from that state and go back as intents on
 * each keystroke. The password and code stay in local remember state until a button wraps them in
 * SensitiveText and sends them. An Authenticated action from the view model clears those local
 * fields before onAuthenticated runs. Status text and dialogs arrive as AuthMessage and
 * AuthDialogTitle values, which the localized overloads at the end turn into string resources.
 */
package com.example.tripforfun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import pro.respawn.flowmvi.compose.dsl.subscribeConsume

@Composable
fun AuthScreen(
    authRepo: AuthRepository,
    appLanguagePreference: AppLanguagePreference = AppLanguagePreference.SYSTEM,
    onAppLanguageSelected: (AppLanguagePreference) -> Unit = {},
    onAuthenticated: () -> Unit
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory, and the authRepo it captures, is used only when that instance is first created.
    val vm = viewModel<AuthViewModel>(factory = AuthViewModel.Factory(authRepo))
    // These three values use remember, not rememberSaveable, so a recreated activity starts with
    // an empty password and code and the password hidden.
    var password by remember { mutableStateOf("") }
    var verificationCode by remember { mutableStateOf("") }
    var isPasswordVisible by remember { mutableStateOf(false) }
    // subscribeConsume returns the state to read below and runs this block for each action the
    // view model emits.
    val state by vm.subscribeConsume { action ->
        when (action) {
            // Local fields are cleared before onAuthenticated, so a later return to this screen
            // cannot show the old password or code.
            AuthAction.Authenticated -> {
                password = ""
                verificationCode = ""
                isPasswordVisible = false
                onAuthenticated()
            }
        }
    }
    // The two code-entry modes come only from which pending email is non-null; where both are set,
    // the title and the code-sent text both favour verification.
    val isVerifyingEmail = state.pendingVerificationEmail != null
    val isResettingPassword = state.pendingPasswordResetEmail != null

    val emailFocusRequester = remember { FocusRequester() }
    val passwordFocusRequester = remember { FocusRequester() }
    val nameFocusRequester = remember { FocusRequester() }
    val verificationCodeFocusRequester = remember { FocusRequester() }

    // Keyed on the three mode flags, this runs on first composition and again on each mode switch,
    // so a password typed in one form is never carried into another. It runs after the composition
    // that added the target field, so that field's FocusRequester is already attached. Sign-in
    // mode requests no focus.
    LaunchedEffect(state.isSignUp, isVerifyingEmail, isResettingPassword) {
        password = ""
        verificationCode = ""
        isPasswordVisible = false
        when {
            isVerifyingEmail || isResettingPassword -> verificationCodeFocusRequester.requestFocus()
            state.isSignUp -> nameFocusRequester.requestFocus()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeContentPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Language selector in top right corner
        AuthLanguageMenu(
            appLanguagePreference = appLanguagePreference,
            onAppLanguageSelected = onAppLanguageSelected,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 0.dp, end = 4.dp)
        )

        // The Column fills the Box and centres its content, while the language menu stays pinned
        // to the top end.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineLarge,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(8.dp))
        // The order of the checks decides the title: verification first, then reset, then sign-up,
        // with sign-in as the fallback.
        Text(
            text = when {
                isVerifyingEmail -> stringResource(R.string.auth_title_verify_email)
                isResettingPassword -> stringResource(R.string.auth_title_reset_password)
                state.isSignUp -> stringResource(R.string.auth_title_signup)
                else -> stringResource(R.string.auth_title_signin)
            },
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(32.dp))

        // Verification and reset share the code field, the buttons and the messages;
        // isResettingPassword adds the new-password field and changes which intents the buttons
        // send.
        if (isVerifyingEmail || isResettingPassword) {
            // One pending email is non-null inside this branch, so orEmpty only satisfies the
            // type.
            Text(
                text = stringResource(
                    R.string.auth_code_sent_to_email,
                    state.pendingVerificationEmail
                        ?: state.pendingPasswordResetEmail.orEmpty()
                ),
                style = MaterialTheme.typography.bodyMedium
            )
            // In the code-entry modes inlineMessage shows under the code-sent text; the forms
            // below show it above their fields.
            state.inlineMessage?.let { message ->
                Spacer(Modifier.height(8.dp))
                Text(
                    text = localized(message),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(16.dp))
            // The input keeps only digits and then at most six, so pasting "12 34-5678" gives
            // "123456".
            OutlinedTextField(
                value = verificationCode,
                onValueChange = {
                    verificationCode = it.filter(Char::isDigit).take(6)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(verificationCodeFocusRequester),
                label = { Text(stringResource(R.string.auth_field_code)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done
                )
            )
            Spacer(Modifier.height(12.dp))
            // The new-password field reuses passwordFocusRequester and isPasswordVisible from the
            // sign-in form; only one of the two fields is composed at a time.
            if (isResettingPassword) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(passwordFocusRequester),
                    label = { Text(stringResource(R.string.auth_field_new_password)) },
                    singleLine = true,
                    visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { isPasswordVisible = !isPasswordVisible }) {
                            Icon(
                                imageVector = if (isPasswordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                contentDescription = if (isPasswordVisible) stringResource(R.string.auth_cd_hide_password) else stringResource(R.string.auth_cd_show_password)
                            )
                        }
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    )
                )
                Spacer(Modifier.height(6.dp))
                // The checklist follows each keystroke, so the user sees which rules the new
                // password still misses before the button enables.
                PasswordRequirementsText(password = password)
                Spacer(Modifier.height(12.dp))
            }
            // Confirm stays disabled while a request runs, while the code length is outside
            // EMAIL_VERIFICATION_CODE_LENGTH_RANGE, and, in reset mode only, while
            // isAuthPasswordValid rejects the new password.
            val canConfirmVerification = !state.isLoading &&
                verificationCode.length in EMAIL_VERIFICATION_CODE_LENGTH_RANGE &&
                (!isResettingPassword || isAuthPasswordValid(password))
            Button(
                onClick = {
                    if (isResettingPassword) {
                        // The reset intent carries both the code and the new password, each
                        // wrapped at the moment of sending.
                        vm.intent(
                            AuthIntent.VerifyPasswordReset(
                                SensitiveText.from(verificationCode),
                                SensitiveText.from(password)
                            )
                        )
                    } else {
                        vm.intent(AuthIntent.VerifyEmailCode(SensitiveText.from(verificationCode)))
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = canConfirmVerification
            ) {
                // The spinner takes the label's place inside the button, so the button keeps its
                // 52dp height during a request.
                if (state.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    Text(
                        if (isResettingPassword) {
                            stringResource(R.string.auth_button_change_password)
                        } else {
                            stringResource(R.string.auth_button_confirm)
                        },
                        fontSize = 16.sp
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // Resend and cancel go to different intents for each flow, and both are disabled while
            // a request is in flight.
            TextButton(
                onClick = {
                    if (isResettingPassword) {
                        vm.intent(AuthIntent.ResendPasswordResetCode)
                    } else {
                        vm.intent(AuthIntent.ResendVerificationCode)
                    }
                },
                enabled = !state.isLoading
            ) {
                Text(stringResource(R.string.auth_button_resend_code))
            }
            // In verification mode this returns to the sign-up form so that the email can be
            // edited, hence the "change email" label; in reset mode it returns to sign-in.
            TextButton(
                onClick = {
                    if (isResettingPassword) {
                        vm.intent(AuthIntent.CancelPasswordReset)
                    } else {
                        vm.intent(AuthIntent.CancelVerification)
                    }
                },
                enabled = !state.isLoading
            ) {
                Text(
                    if (isResettingPassword) {
                        stringResource(R.string.auth_button_back_to_signin)
                    } else {
                        stringResource(R.string.auth_button_change_email)
                    }
                )
            }
        } else {
            // After a password reset this tells the user to sign in with the new password.
            state.inlineMessage?.let { message ->
                Text(text = localized(message), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(12.dp))
            }
            // The name field exists only in sign-up mode; each keystroke goes to the view model as
            // NameChanged, and the text shown is whatever state.name then holds.
            if (state.isSignUp) {
                OutlinedTextField(
                    value = state.name,
                    onValueChange = { vm.intent(AuthIntent.NameChanged(it)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(nameFocusRequester),
                    label = { Text(stringResource(R.string.auth_field_name)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(12.dp))
            }
            // Email is held in view-model state, unlike the password, so it survives mode toggles
            // and is the value the verification and reset flows refer to.
            OutlinedTextField(
                value = state.email,
                onValueChange = { vm.intent(AuthIntent.EmailChanged(it)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(emailFocusRequester),
                label = { Text(stringResource(R.string.auth_field_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(passwordFocusRequester),
                label = { Text(stringResource(R.string.auth_field_password)) },
                singleLine = true,
                visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { isPasswordVisible = !isPasswordVisible }) {
                        Icon(
                            imageVector = if (isPasswordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = if (isPasswordVisible) stringResource(R.string.auth_cd_hide_password) else stringResource(R.string.auth_cd_show_password)
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
            )
            // Only sign-up shows the rule checklist; the larger sign-in spacer keeps the button at
            // a similar distance from the field.
            if (state.isSignUp) {
                Spacer(Modifier.height(6.dp))
                PasswordRequirementsText(password = password)
                Spacer(Modifier.height(18.dp))
            } else {
                Spacer(Modifier.height(24.dp))
            }
            // Submit sends whatever password is typed and is disabled only while loading, so empty
            // or weak input reaches the view model, which answers through inlineMessage or a
            // dialog.
            Button(
                onClick = { vm.intent(AuthIntent.Submit(SensitiveText.from(password))) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !state.isLoading
            ) {
                if (state.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    Text(
                        if (state.isSignUp) {
                            stringResource(R.string.auth_button_signup)
                        } else {
                            stringResource(R.string.auth_button_signin)
                        },
                        fontSize = 16.sp
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Sign-up shows a plain text link back to sign-in; sign-in shows an outlined
            // create-account button plus the forgot-password link.
            if (state.isSignUp) {
                TextButton(
                    onClick = { vm.intent(AuthIntent.ToggleMode) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !state.isLoading
                ) {
                    Text(
                        stringResource(R.string.auth_button_have_account),
                        fontSize = 15.sp
                    )
                }
            } else {
                OutlinedButton(
                    onClick = { vm.intent(AuthIntent.ToggleMode) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !state.isLoading
                ) {
                    Text(
                        stringResource(R.string.auth_button_create_account),
                        fontSize = 15.sp
                    )
                }
                Spacer(Modifier.height(4.dp))
                // RequestPasswordReset carries no payload; the email it applies to is the one
                // already in state.
                TextButton(
                    onClick = { vm.intent(AuthIntent.RequestPasswordReset) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    enabled = !state.isLoading
                ) {
                    Text(stringResource(R.string.auth_button_forgot_password))
                }
            }
        }
    }
    }

    // The dialog is drawn outside the Box, and dismissing it or pressing OK both send the same
    // DismissDialog intent.
    state.dialog?.let { dialog ->
        AlertDialog(
            onDismissRequest = { vm.intent(AuthIntent.DismissDialog) },
            confirmButton = {
                TextButton(onClick = { vm.intent(AuthIntent.DismissDialog) }) {
                    Text(stringResource(R.string.auth_button_ok))
                }
            },
            title = { Text(localized(dialog.title)) },
            text = { Text(localized(dialog.message)) }
        )
    }
}

/**
 * Lists each password rule with a colour showing its status: neutral while the password is empty,
 * primary once the rule is met, and the error colour while it is still unmet.
 */
@Composable
private fun PasswordRequirementsText(
    password: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Rules are taken from authPasswordRules(password) on each recomposition, so the list
        // follows every keystroke.
        authPasswordRules(password).forEach { rule ->
            Text(
                text = "- ${localized(rule.code)}",
                color = when {
                    password.isEmpty() -> MaterialTheme.colorScheme.onSurfaceVariant
                    rule.isSatisfied -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Shows the current language's short code as a button that opens a menu of the explicit language
 * options; picking one closes the menu and reports the choice through onAppLanguageSelected.
 */
@Composable
private fun AuthLanguageMenu(
    appLanguagePreference: AppLanguagePreference,
    onAppLanguageSelected: (AppLanguagePreference) -> Unit,
    modifier: Modifier = Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    // Remembered with no key, so the option list is read once for this composable's lifetime.
    val languageOptions = remember { explicitAppLanguagePreferences }
    // When the preference is not one of the listed options, the device language is used instead,
    // and English is the final fallback. Keyed only on appLanguagePreference, so the device lookup
    // reruns only when that argument changes.
    val displayedPreference = remember(appLanguagePreference) {
        appLanguagePreference.takeIf { it in languageOptions }
            ?: currentDeviceLanguagePreference().takeIf { it in languageOptions }
            ?: AppLanguagePreference.ENGLISH
    }

    Box(modifier = modifier) {
        TextButton(onClick = { expanded = true }) {
            Text(
                text = displayedPreference.shortCode,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Bold marks the item equal to appLanguagePreference, not displayedPreference, so when
            // the preference is not in the list, no item is bold even though the button shows a
            // code.
            languageOptions.forEach { languagePreference ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = languagePreference.shortCode,
                            fontSize = 20.sp,
                            fontWeight = if (languagePreference == appLanguagePreference) {
                                FontWeight.Bold
                            } else {
                                FontWeight.Normal
                            }
                        )
                    },
                    onClick = {
                        expanded = false
                        onAppLanguageSelected(languagePreference)
                    }
                )
            }
        }
    }
}

/**
 * Maps the default locale's language to a preference: "lt" and "uk" have their own entries, and
 * every other language, such as "de", falls back to English.
 */
private fun currentDeviceLanguagePreference(): AppLanguagePreference {
    // Lowercasing with Locale.ROOT keeps the comparison free of locale-specific case rules, such
    // as the Turkish dotless i.
    return when (Locale.getDefault().language.lowercase(Locale.ROOT)) {
        "lt" -> AppLanguagePreference.LITHUANIAN
        "uk" -> AppLanguagePreference.UKRAINIAN
        else -> AppLanguagePreference.ENGLISH
    }
}

/**
 * An exhaustive when over the dialog titles, so adding a title without a string here fails to
 * compile.
 */
@Composable
private fun localized(title: AuthDialogTitle): String {
    return when (title) {
        AuthDialogTitle.ERROR -> stringResource(R.string.auth_dialog_title_error)
        AuthDialogTitle.WAIT -> stringResource(R.string.auth_dialog_title_wait)
    }
}

/**
 * The when must cover every AuthMessage, so a new message type has to get a string here before the
 * code compiles.
 */
@Composable
private fun localized(message: AuthMessage): String {
    return when (message) {
        AuthMessage.GenericAuthFailed -> stringResource(R.string.auth_error_generic_auth_failed)
        AuthMessage.EnterName -> stringResource(R.string.auth_error_enter_name)
        AuthMessage.FillAllFields -> stringResource(R.string.auth_error_fill_all_fields)
        // The rule summary is built in the current locale and substituted into the message.
        AuthMessage.PasswordRules -> stringResource(
            R.string.auth_error_password_rules,
            passwordRulesSummary()
        )
        AuthMessage.VerificationCodeSent -> stringResource(R.string.auth_message_verification_code_sent)
        AuthMessage.SignUpNetworkFailure -> stringResource(R.string.auth_error_signup_network)
        AuthMessage.SignInNetworkFailure -> stringResource(R.string.auth_error_signin_network)
        AuthMessage.AccountAlreadyExists -> stringResource(R.string.auth_error_account_exists)
        AuthMessage.InvalidCredentials -> stringResource(R.string.auth_error_invalid_credentials)
        AuthMessage.EmailNotConfirmed -> stringResource(R.string.auth_error_email_not_confirmed)
        AuthMessage.SignUpFailed -> stringResource(R.string.auth_error_signup_failed)
        AuthMessage.SignInFailed -> stringResource(R.string.auth_error_signin_failed)
        AuthMessage.EnterFullVerificationCode -> stringResource(
            R.string.auth_error_enter_full_verification_code
        )
        AuthMessage.VerificationNetworkFailure -> stringResource(R.string.auth_error_verify_network)
        AuthMessage.VerificationInvalidOrExpired -> stringResource(R.string.auth_error_verify_invalid)
        AuthMessage.ResendCodeSuccess -> stringResource(R.string.auth_message_resend_code_success)
        AuthMessage.ResendCodeFailed -> stringResource(R.string.auth_error_resend_code_failed)
        AuthMessage.EnterEmail -> stringResource(R.string.auth_error_enter_email)
        AuthMessage.PasswordResetCodeSent -> stringResource(R.string.auth_message_password_reset_code_sent)
        AuthMessage.PasswordResetRateLimited -> stringResource(
            R.string.auth_error_password_reset_rate_limited
        )
        AuthMessage.PasswordResetCodeNetworkFailure -> stringResource(
            R.string.auth_error_password_reset_code_network
        )
        AuthMessage.PasswordResetCodeFailed -> stringResource(
            R.string.auth_error_password_reset_code_failed
        )
        is AuthMessage.PasswordResetWait -> {
            // At 60 seconds or more the wait is shown in minutes, rounded up so it is never
            // understated: 60 gives 1 minute, 61 gives 2 and 125 gives 3, while 59 stays "59
            // seconds".
            val remaining = message.remainingSeconds
            if (remaining >= 60) {
                stringResource(R.string.auth_error_wait_minutes, ((remaining + 59) / 60).toInt())
            } else {
                stringResource(R.string.auth_error_wait_seconds, remaining.toInt())
            }
        }
        AuthMessage.EnterSixDigitCode -> stringResource(R.string.auth_error_enter_six_digit_code)
        AuthMessage.PasswordChangedLogin -> stringResource(
            R.string.auth_message_password_changed_login
        )
        AuthMessage.ResendCodeSuccessCooldown -> stringResource(
            R.string.auth_message_resend_code_success_cooldown
        )
        AuthMessage.PasswordResetSessionFailed -> stringResource(
            R.string.auth_error_password_reset_session_failed
        )
        // Uses the same rule summary as PasswordRules, so both messages list the same
        // requirements.
        AuthMessage.PasswordUpdateWeak -> stringResource(
            R.string.auth_error_password_update_weak,
            passwordRulesSummary()
        )
        AuthMessage.PasswordUpdateNetworkFailure -> stringResource(
            R.string.auth_error_password_update_network
        )
        AuthMessage.PasswordUpdateFailed -> stringResource(R.string.auth_error_password_update_failed)
        AuthMessage.SignInCompletionFailed -> stringResource(
            R.string.auth_error_signin_completion_failed
        )
    }
}

/**
 * Turns a rule code into the checklist line shown by PasswordRequirementsText.
 */
@Composable
private fun localized(rule: AuthPasswordRuleCode): String {
    return when (rule) {
        // The length 10 is written here and again in passwordRulesSummary; change both together so
        // the checklist and the error text agree.
        AuthPasswordRuleCode.MIN_LENGTH -> stringResource(
            R.string.auth_password_rule_min_length,
            10
        )
        AuthPasswordRuleCode.LOWERCASE -> stringResource(R.string.auth_password_rule_lowercase)
        AuthPasswordRuleCode.UPPERCASE -> stringResource(R.string.auth_password_rule_uppercase)
        AuthPasswordRuleCode.DIGIT -> stringResource(R.string.auth_password_rule_digit)
    }
}

/**
 * Builds the lowercase, semicolon-separated rule list that is inserted into the PasswordRules and
 * PasswordUpdateWeak messages; it has four entries, one per rule code in the checklist.
 */
@Composable
private fun passwordRulesSummary(): String {
    return listOf(
        stringResource(R.string.auth_password_rule_min_length_lower, 10),
        stringResource(R.string.auth_password_rule_lowercase_lower),
        stringResource(R.string.auth_password_rule_uppercase_lower),
        stringResource(R.string.auth_password_rule_digit_lower)
    ).joinToString("; ")
}
