package com.elromex.machtlove.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.ui.common.BusyButton

import kotlinx.coroutines.launch

/** Entrar (e-mail ou usuário + senha) ou criar conta; o login guarda a sessão no Store. */
@Composable
fun AuthScreen() {
    var signUp by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var birth by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun submit() {
        busy = true
        error = null
        scope.launch {
            runCatching {
                if (signUp) Api.service.register(mapOf(
                    "username" to username.trim(),
                    "displayName" to displayName.trim(),
                    "email" to email.trim(),
                    "password" to password,
                    // DD/MM/AAAA vira AAAA-MM-DD, como o backend lê.
                    "birthDate" to birth.trim().split("/").reversed().joinToString("-"),
                ))
                else Api.service.login(mapOf("login" to login.trim(), "password" to password))
            }.onSuccess { Store.login(it) }.onFailure { error = it.friendly() }
            busy = false
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("MachtLove", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
            Text(if (signUp) "Crie sua conta" else "Entre na sua conta", style = MaterialTheme.typography.titleMedium)
            if (signUp) {
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Usuário") }, singleLine = true)
                OutlinedTextField(displayName, { displayName = it }, Modifier.fillMaxWidth(), label = { Text("Nome de exibição") }, singleLine = true)
                OutlinedTextField(
                    email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
            } else {
                OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("E-mail ou usuário") }, singleLine = true)
            }
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Senha") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            if (signUp) {
                OutlinedTextField(birth, { birth = it }, Modifier.fillMaxWidth(), label = { Text("Data de nascimento (DD/MM/AAAA)") }, singleLine = true)
                Text("O app é só para maiores de 18 anos.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            BusyButton(if (signUp) "Criar conta" else "Entrar", busy, Modifier.fillMaxWidth()) { submit() }
            TextButton({ signUp = !signUp; error = null }, Modifier.fillMaxWidth()) {
                Text(if (signUp) "Já tenho conta · Entrar" else "Não tem conta? Cadastre-se")
            }
        }
    }
}
