/*
 * Converts any Throwable into a Portuguese message the user can read. HTTP failures are handled in
 * three tiers: a known backend code gets its fixed sentence, an unknown code is echoed, and a
 * response without a readable code falls back to the HTTP status. Every other Throwable gets the
 * same no-connection text. The error body is parsed with the shared lenient Api.json instance.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

// Tradução de erro da API (códigos canônicos do backend) pra português claro.
// Lê o JSON {error:"<code>"} do corpo da HttpException; se o código é desconhecido,
// cai em "Erro: <código>"; sem conexão→ mensagem amigável.
fun Throwable.friendly(): String {
    // Only HttpException carries a server response, so any other Throwable, network or not, skips
    // straight to the final no-connection message.
    if (this is HttpException) {
        // The body becomes null when there is no error body, when the text is not valid JSON
        // (runCatching swallows the parse failure), or when the JSON is not an object (the as?
        // cast fails).
        val body = this.response()?.errorBody()?.string()
            ?.let { runCatching { Api.json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
        // For the body {"error":"banned"}, this gives the code "banned". A missing key gives null.
        val code = body?.get("error")?.jsonPrimitive?.content
        // When the code is null, the let block is skipped and control falls through to the
        // status-code message below.
        code?.let {
            // This return leaves friendly itself, not only the let block. Codes must match exactly
            // and are case-sensitive. For example, an unlisted "rate_limited" becomes "Erro:
            // rate_limited".
            return when (it) {
                "invalid_input" -> "Confira os campos preenchidos"
                "invalid_credentials" -> "E-mail ou senha incorretos"
                "already_exists" -> "Esse e-mail ou usuário já está em uso"
                "banned" -> "Sua conta foi suspensa"
                "underage" -> "O app é só para maiores de 18 anos"
                "not_approved_creator" -> "Só criadoras verificadas podem fazer live"
                "creator_busy" -> "Ela está em outra chamada agora"
                "creator_offline" -> "Ela não está disponível agora"
                "creator_live" -> "Ela está fazendo uma live agora"
                "insufficient_balance" -> "Moedas insuficientes. Recarregue sua carteira."
                "already_in_call" -> "Você já está em uma chamada"
                "in_call" -> "Encerre a chamada antes de abrir uma live"
                "call_not_active" -> "A chamada não está ativa"
                "not_ringing" -> "Essa chamada não está mais tocando"
                "nobody_available" -> "Ninguém disponível agora. Tente de novo em instantes."
                "withdrawal_open" -> "Você já tem um saque em andamento"
                "below_minimum" -> "Valor abaixo do saque mínimo"
                "kyc_required" -> "Verifique sua identidade antes de sacar"
                "invalid_pix_key" -> "Chave Pix inválida"
                "duplicate_request" -> "Já enviado"
                "kyc_pending" -> "Sua verificação já está em análise"
                "kyc_approved" -> "Sua identidade já foi verificada"
                "cpf_in_use" -> "Esse CPF já está em uso em outra conta"
                "invalid_cpf" -> "CPF inválido"
                "missing_file" -> "Envie a foto do documento e a selfie"
                "referral_invalid" -> "Você não pode usar esse código"
                "referral_already_set" -> "Você já tem um código de convite"
                "referral_not_found" -> "Código de convite não encontrado"
                "task_incomplete" -> "Complete a meta para resgatar"
                "not_allowed" -> "Você não pode mandar mensagem para essa pessoa"
                "card_unavailable" -> "Pagamento com cartão indisponível no momento"
                "pix_unavailable" -> "Pix indisponível no momento. Tente novamente."
                "gateway_error" -> "O pagamento não respondeu. Tente de novo."
                "avatar_required" -> "Adicione uma foto de perfil primeiro"
                "photo_limit" -> "Limite de 5 fotos. Apague uma para adicionar outra."
                "gift_not_found" -> "Presente indisponível"
                "already_claimed" -> "Bônus já resgatado"
                "task_not_found" -> "Tarefa não encontrada"
                "already_live" -> "Você já está ao vivo"
                "deleted" -> "Esta conta foi excluída"
                "live_not_found" -> "Essa live já terminou"
                "card_not_found" -> "Esse card de interação não existe mais"
                "price_out_of_range" -> "Preço fora do permitido para o seu nível"
                "video_too_long" -> "O vídeo pode ter no máximo 15 segundos"
                "video_too_big" -> "Vídeo muito grande (máx. 50 MB)"
                "invalid_video" -> "Envie um vídeo MP4"
                "invalid_image" -> "Envie uma foto JPG, PNG ou WEBP"
                "invalid_full_name" -> "Informe o nome completo"
                else -> "Erro: $it"
            }
        }
        // This line is reached for a missing body, a non-object body or a body without "error".
        // For example, a 502 response with an HTML page gives "Erro 502 no servidor".
        return "Erro ${this.code()} no servidor"
    }
    // Timeouts, DNS failures and any non-HTTP exception all end here.
    return "Sem conexão. Verifique sua internet."
}
