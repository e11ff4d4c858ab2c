/*
 * Supplies fixed labels, headings and icons for the live-streaming screens as composable lambdas
 * with no parameters. Because each lambda reads only MaterialTheme and constants, a single
 * instance can be passed into any composable slot and reused across recompositions. The receiver
 * type decides where each one can be called: LazyItemScope inside lazy list items, RowScope inside
 * row-style content, and no receiver for plain slots.
 */
package com.elromex.machtlove.ui.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the live screens.
object LiveScreensSingletons {

	/**
	 * The LazyItemScope receiver means this heading can be invoked only within a lazy list item.
	 * It uses tighter padding than the status messages below.
	 */
	internal val livesTitle: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Lives agora",
			modifier = Modifier.padding(4.dp),
			style = MaterialTheme.typography.titleLarge,
			fontWeight = FontWeight.Bold
		)
	}

	/**
	 * This loading message and the empty-state message below share 24dp padding, so switching
	 * between them does not shift the surrounding layout.
	 */
	internal val loadingHint: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Carregando…",
			modifier = Modifier.padding(24.dp)
		)
	}

	/**
	 * onSurfaceVariant keeps this hint visually secondary and follows the active color scheme.
	 */
	internal val noLivesHint: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Ninguém ao vivo agora. Siga suas favoritas para ser avisado quando elas entrarem.",
			modifier = Modifier.padding(24.dp),
			color = MaterialTheme.colorScheme.onSurfaceVariant
		)
	}

	/**
	 * A null contentDescription makes accessibility services skip this icon, so any spoken name
	 * has to come from neighbouring text.
	 */
	internal val goLiveIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Videocam,
			contentDescription = null
		)
	}

	internal val goLiveLabel: @Composable () -> Unit = {
		Text(
			text = "Iniciar live"
		)
	}

	/**
	 * The tint is fixed to white rather than taken from the theme, so the icon stays white in both
	 * light and dark schemes.
	 */
	internal val effectsIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.AutoAwesome,
			contentDescription = "Efeitos",
			tint = Color.White
		)
	}

	/**
	 * This lambda and the next one render the same text but are separate instances, so editing one
	 * leaves the other unchanged.
	 */
	internal val hostBackLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Voltar"
		)
	}

	internal val viewerBackLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Voltar"
		)
	}

	internal val commentPlaceholder: @Composable () -> Unit = {
		Text(
			text = "Comente…"
		)
	}

	/**
	 * The AutoMirrored variant flips horizontally in right-to-left layouts, so the arrow follows
	 * the reading direction.
	 */
	internal val sendIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.Send,
			contentDescription = "Enviar",
			tint = Color.White
		)
	}

	internal val giftIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.CardGiftcard,
			contentDescription = "Presente"
		)
	}

	/**
	 * Takes no receiver, unlike the two RowScope labels that follow, so it cannot rely on RowScope
	 * modifiers.
	 */
	internal val insufficientCoinsTitle: @Composable () -> Unit = {
		Text(
			text = "Moedas insuficientes"
		)
	}

	internal val rechargeNowLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Recarregar agora"
		)
	}

	internal val notNowLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Agora não"
		)
	}

	internal val setupTitle: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Preparar live",
			fontWeight = FontWeight.Bold,
			style = MaterialTheme.typography.headlineSmall
		)
	}

	internal val titleLabel: @Composable () -> Unit = {
		Text(
			text = "Título da live"
		)
	}

	internal val titlePlaceholder: @Composable () -> Unit = {
		Text(
			text = "Ex.: Bate-papo de domingo"
		)
	}

	/**
	 * This item emits two Text calls directly with no wrapping layout, so how they are arranged
	 * depends on the lazy item that hosts them.
	 */
	internal val cardsSection: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Cards de interação",
			fontWeight = FontWeight.Bold,
			style = MaterialTheme.typography.titleMedium
		)
		Text(
			text = "Quem assiste toca no card, manda o presente e você faz a reação. Ex.: 🌹 Rosa = mando um beijo.",
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			style = MaterialTheme.typography.bodySmall
		)
	}

	/**
	 * This icon carries its own contentDescription, which gives it a spoken name even when no text
	 * is shown beside it.
	 */
	internal val removeCardIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Remover card"
		)
	}

	internal val actionPlaceholder: @Composable () -> Unit = {
		Text(
			text = "Ex.: mando um beijo"
		)
	}

	internal val actionLabel: @Composable () -> Unit = {
		Text(
			text = "Reação em troca"
		)
	}

	internal val addCardLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "+ Adicionar card"
		)
	}

	/**
	 * Like the interaction-cards header, this item pairs a titleMedium heading with bodySmall
	 * helper text in onSurfaceVariant.
	 */
	internal val effectsSection: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Beleza e efeitos",
			fontWeight = FontWeight.Bold,
			style = MaterialTheme.typography.titleMedium
		)
		Text(
			text = "Durante a live, toque em ✨ para ajustar pele lisa, clarear, afinar rosto, olhos, batom, blush e estilos de cor. Suas escolhas ficam salvas.",
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			style = MaterialTheme.typography.bodySmall
		)
	}

	internal val cancelLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cancelar"
		)
	}

	internal val reportLoadingHint: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Carregando relatório…"
		)
	}

	/**
	 * Uses the same bold titleMedium style as the other section headers, so the sections look
	 * consistent.
	 */
	internal val topGiftersTitle: @Composable LazyItemScope.() -> Unit = {
		Text(
			text = "Quem mais te presenteou",
			fontWeight = FontWeight.Bold,
			style = MaterialTheme.typography.titleMedium
		)
	}
}
