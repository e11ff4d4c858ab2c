package com.elromex.machtlove.ui.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elromex.machtlove.ui.common.BusyButton
import com.elromex.machtlove.ui.common.ScreenHeader
import com.elromex.machtlove.ui.common.toast
import kotlinx.coroutines.launch

// Verificação de identidade: nome completo, CPF, chave Pix, foto do documento e selfie.
@Composable
fun KycScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val show = toast()
    val fullName = remember { mutableStateOf("") }
    val cpf = remember { mutableStateOf("") }
    val pix = remember { mutableStateOf("") }
    val doc = remember { mutableStateOf<ByteArray?>(null) }
    val selfie = remember { mutableStateOf<ByteArray?>(null) }
    val busy = remember { mutableStateOf(false) }

    // A picked image that can't be read leaves the previous one in place.
    val pickDoc = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) jpegFrom(ctx, uri)?.let { doc.value = it } ?: show("Não consegui ler a imagem")
    }
    val pickSelfie = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) jpegFrom(ctx, uri)?.let { selfie.value = it } ?: show("Não consegui ler a imagem")
    }
    val image = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("Verificar identidade", onBack)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Para receber chamadas e sacar seus ganhos, confirme sua identidade. Os dados ficam só com a equipe.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                fullName.value, { fullName.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Nome completo") }, singleLine = true,
            )
            OutlinedTextField(
                cpf.value, { cpf.value = it.filter(Char::isDigit).take(11) }, Modifier.fillMaxWidth(),
                label = { Text("CPF") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                pix.value, { pix.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Chave Pix") }, singleLine = true,
            )
            OutlinedButton(onClick = { pickDoc.launch(image) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (doc.value == null) "Foto do documento (RG ou CNH)" else "Documento ✓ (trocar)")
            }
            OutlinedButton(onClick = { pickSelfie.launch(image) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (selfie.value == null) "Selfie segurando o documento" else "Selfie ✓ (trocar)")
            }
            BusyButton("Enviar", busy = busy.value, modifier = Modifier.fillMaxWidth()) {
                // kycSubmit clears busy itself once the request is over.
                busy.value = true
                scope.launch { kycSubmit(fullName, cpf, pix, doc, selfie, show, onBack, busy) }
            }
        }
    }
}
