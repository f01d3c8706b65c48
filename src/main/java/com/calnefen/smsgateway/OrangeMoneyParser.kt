package com.calnefen.smsgateway

import java.text.Normalizer
import java.util.regex.Pattern
import org.json.JSONArray

/**
 * Parser de SMS de paiement Mobile Money.
 */
object OrangeMoneyParser {

    /**
     * Analyse un SMS reçu pour en extraire les informations de paiement Mobile Money.
     * @param messageBody Le contenu textuel du SMS.
     * @param customPlansJson Plans de tarification personnalisés au format JSON (optionnel).
     * @return Objet ParsedPayment si réussi, ou null si le message est invalide/spam.
     */
    fun parseSms(messageBody: String, customPlansJson: String? = null): ParsedPayment? {
        if (messageBody.isBlank()) return null
        
        // All patterns below expect lowercase, accent-free text.
        val text = messageBody.lowercase()
        val fullText = text.removeAccents()
        
        // 1. Les messages de recharge / crédit de communication sont ignorés
        val isTopUp = fullText.contains(Regex("credit(?!e)")) || 
                      fullText.contains("crédit") || 
                      fullText.contains("recharge") || 
                      fullText.contains("unite") || 
                      fullText.contains("communication")
        
        // Any of these words anywhere in the message drops it, even if it also describes a
        // payment. "credite" (account credited) is not the word "credit".
        if (isTopUp) return null

        // 2. Extraction de la Référence / TxID
        val refPattern = Pattern.compile("(?:reference|ref|txid|id\\s*transaction)\\s*[:=]?\\s*([a-z0-9\\.]+)")
        // The patterns have no word boundaries, so keywords can match inside longer words. Only
        // the first match is used. Dots are kept, e.g. "ref: ab12.3456" gives "AB12.3456".
        val refMatcher = refPattern.matcher(fullText)
        
        val reference = if (refMatcher.find()) {
            refMatcher.group(1)?.uppercase() ?: return null
        } else {
            // Sans référence de transaction, le message est rejeté
            return null
        }

        // Validation de la référence (longueur minimale de 5 caractères)
        if (reference.length < 5) return null

        // 3. Extraction du numéro du payeur (Format standard 224 + 9 chiffres commençant par 6)
        val payerPattern = Pattern.compile("(?:part\\s+du|de\\s+la\\s+part\\s+de|du|de|par|provenant\\s+du)\\s*(?:\\+?224|00224)?\\s*([6][0-9]{8})")
        // Nine digits starting with 6, optionally prefixed by 224, +224 or 00224, e.g. "de +224
        // 620123456" gives "620123456".
        val payerMatcher = payerPattern.matcher(fullText)
        
        val payer = if (payerMatcher.find()) {
            payerMatcher.group(1)
        } else {
            // Fallback: chercher n'importe quel numéro qui commence par 6 (mobile) et qui est formaté de manière standard
            val generalRegex = Pattern.compile("(?:\\+?224|00224)?([6][0-9]{8})")
            // Takes the first such number anywhere in the text, whatever its context.
            val gMatcher = generalRegex.matcher(fullText)
            if (gMatcher.find()) gMatcher.group(1) else null
        } ?: return null

        // 4. Extraction du montant
        val amountPattern = Pattern.compile("(?:reception\\s*(?:de)?\\s*:?|recu\\s*(?:un\\s+depot\\s+de|un\\s+transfert\\s+de|de)?|depot\\s+de|transfert\\s+de)\\s*(?!(?:\\+?224|00224)?6[0-9]{8})([0-9][0-9\\.\\s,]*)\\s*(?:gnf|fg)?")
        val amountMatcher = amountPattern.matcher(fullText)
        
        // The first keyword followed by digits is used, unless those digits are a payer number
        // (e.g. "recu de 620123456 un depot de 5000 gnf" gives 5000).
        val amountRaw = if (amountMatcher.find()) {
            amountMatcher.group(1)
        } else {
            // Fallback global pour trouver le montant suivi de GNF/FG
            val fallbackPattern = Pattern.compile("([0-9\\.\\s,]{3,})\\s*(?:gnf|fg).*?(?:part\\s+du|du|de|par)\\s*(?:\\+?224|00224)?([6][0-9]{8})")
            // The fallback needs at least three digit or separator characters before gnf/fg, and a
            // payer number after them.
            val fMatcher = fallbackPattern.matcher(fullText)
            if (fMatcher.find()) fMatcher.group(1) else null
        } ?: return null

        val amount = parseAmount(amountRaw) ?: return null
        if (amount < 100) return null // Montant minimal accepté : 100 GNF
        
        val phone = "+224$payer"
        
        // 5. Mapping entre le montant E-recharge et le plan de facturation CalneFen
        val planInfo = matchPlan(amount, customPlansJson) ?: return null
        
        return ParsedPayment(
            amount = amount,
            senderPhone = phone,
            reference = reference,
            planCode = planInfo.first,
            planLabel = planInfo.second
        )
    }

    private fun String.removeAccents(): String {
        // NFD splits "é" into "e" plus a combining mark, which the pattern then removes.
        val normalized = Normalizer.normalize(this, Normalizer.Form.NFD)
        val pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
        return pattern.matcher(normalized).replaceAll("")
    }

    private fun parseAmount(raw: String): Double? {
        var clean = raw.trim().replace(" ", "")
        // Gérer les séparateurs de milliers et de décimales (ex: 15,000.00 ou 15.000,00 ou 15,000)
        if (clean.contains(",") && clean.contains(".")) {
            // With both separators, the last one is the decimal mark: "15.000,00" and "15,000.00"
            // both give 15000.0.
            if (clean.lastIndexOf(",") > clean.lastIndexOf(".")) {
                // Format européen: 15.000,00 -> retirer les points, remplacer la virgule par un point
                clean = clean.replace(".", "").replace(",", ".")
            } else {
                // Format anglo-saxon: 15,000.00 -> retirer les virgules de milliers
                clean = clean.replace(",", "")
            }
        } else if (clean.contains(",")) {
            val parts = clean.split(",")
            // Two digits after a lone comma are read as decimals ("15000,50" gives 15000.5).
            // Anything else is thousands ("15,000" gives 15000).
            if (parts.last().length == 2) {
                // C'est probablement les décimales: 15000,50 -> 15000.50
                clean = clean.replace(",", ".")
            } else {
                // 15,000 -> pas de décimales
                clean = clean.replace(",", "")
            }
        } else if (clean.contains(".")) {
            val parts = clean.split(".")
            // "15.000" and "1.000.000" lose their dots. "15.5" stays 15.5.
            if (parts.last().length == 3 && parts.size > 1) {
                // 15.000 -> retirer le point des milliers
                clean = clean.replace(".", "")
            }
        }
        // Any leftover character, such as a newline inside the amount, gives null.
        return clean.toDoubleOrNull()
    }

    /**
     * Associe le montant à l'un des plans de tarification de CalneFen.
     * @return Paire (code du plan, libellé du plan)
     */
    private fun matchPlan(amount: Double, customPlansJson: String? = null): Pair<String, String>? {
        // Custom plans are checked first, in array order, and the first match wins. A parse error
        // skips to the defaults.
        if (!customPlansJson.isNullOrBlank()) {
            try {
                val plansArray = JSONArray(customPlansJson)
                for (i in 0 until plansArray.length()) {
                    val planObj = plansArray.getJSONObject(i)
                    // Clés compactes (p, id, n) ou clés longues (price, plan_code, name)
                    val price = if (planObj.has("p")) planObj.optDouble("p", 0.0) else planObj.optDouble("price", 0.0)
                    val code = if (planObj.has("id")) planObj.optString("id", "") else planObj.optString("plan_code", "")
                    val label = if (planObj.has("n")) planObj.optString("n", code) else planObj.optString("name", code)
                    
                    if (price > 0 && code.isNotBlank()) {
                        // Accept price to price + 2% (with minimum 50 GNF)
                        val commission = Math.max(50.0, price * 0.02)
                        val maxAllowed = price + commission
                        
                        if (amount >= price && amount <= maxAllowed) {
                            return Pair(code, label)
                        }
                    }
                }
            } catch (_: Exception) {
                // Fallback sur les cas classiques
            }
        }

        // Plans par défaut avec une marge pour les frais de transaction
        return when {
            // 24H ~ 5000 GNF (max 5100)
            amount in 5000.0..5100.0 -> Pair("24h", "24 Heures")
            // 7J ~ 25000 GNF (max 25300) ou 30000 GNF (max 30500)
            amount in 25000.0..25300.0 -> Pair("7j", "7 Jours")
            amount in 30000.0..30500.0 -> Pair("7j", "7 Jours")
            // 30J ~ 80000 GNF (max 81000) ou 100000 GNF (max 101500)
            amount in 80000.0..81000.0 -> Pair("30j", "30 Jours")
            amount in 100000.0..101500.0 -> Pair("30j", "30 Jours")
            else -> null
        }
    }
}
