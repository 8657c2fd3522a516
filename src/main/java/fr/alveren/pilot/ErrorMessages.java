/*
 * Turns failures into French messages for the user. localFailure maps the message text of a local
 * exception, transport covers requests that got no timely answer, and forResponse maps a server
 * status and error code. authentication only picks between account-related and general wording.
 * Every method is a pure lookup with no shared state, so the order of calls does not matter.
 */
package fr.alveren.pilot;

final class ErrorMessages {
    static String localFailure(Throwable failure) {
        // String.valueOf turns a null message into "null", which matches no branch and gets the
        // generic read and import message.
        String reason = String.valueOf(failure.getMessage());
        String prefix;
        // Branches are tested in order, so the exact or narrower checks must stay ahead of the
        // broader ones. "login_request_storage" must come before the "login_request_" prefix, and
        // "local_outcome_unknown" and "local_secure" before "local_". "review_full" and
        // "export_full" must precede the generic "full" test, which would otherwise swallow them.
        if (reason.equals("login_request_storage")) {
            // The two login branches return directly, so they never receive the closing sentence
            // about kept clips.
            return "Impossible de conserver cette demande de connexion sécurisée. "
                    + "Aucun code n’a été demandé par cette tentative ; vérifiez l’espace "
                    + "disponible sur le téléphone.";
        } else if (reason.startsWith("login_request_")) {
            return "La demande de connexion est invalide ou expirée. Aucun nouveau code "
                    + "n’a été envoyé automatiquement.";
        } else if (reason.equals("local_outcome_unknown")) {
            prefix = "La réponse est interrompue : la commande a pu s’appliquer. Reconnectez la "
                    + "box puis actualisez son état avant une nouvelle action.";
        } else if (reason.startsWith("local_secure")) {
            prefix = "Connexion TLS impossible. Vérifiez l’adresse privée, le jeton LAN existant "
                    + "et le firmware compatible. Aucun jeton n’est envoyé en clair.";
        } else if (reason.startsWith("local_")) {
            prefix = "Accès local interrompu ou box occupée. Reconnectez et actualisez l’état ; "
                    + "relancez ensuite l’import pour reprendre vos copies.";
        } else if (reason.equals("review_full")) {
            prefix = "Le journal des décisions est plein. Les décisions et les originaux "
                    + "restent conservés.";
        } else if (reason.equals("export_full")) {
            prefix = "Terminez ou vérifiez vos sauvegardes interrompues avant une nouvelle "
                    + "exportation.";
        } else if (reason.startsWith("export_")) {
            // Every other export_ code, such as export_record, export_listing or export_incomplete
            // raised by ExportLedger, lands here.
            prefix = "Sauvegarde interrompue. Vérifiez les sauvegardes à récupérer ; "
                    + "l’original est conservé.";
        } else if (reason.contains("full") || reason.contains("ENOSPC")) {
            // Substring tests match messages from any source, so ENOSPC inside a system error text
            // or any code containing "full" reports low storage.
            prefix = "L’espace disponible est insuffisant. Libérez de l’espace sur le téléphone "
                    + "puis réessayez.";
        } else if (reason.contains("integrity") || reason.contains("digest")
                || reason.contains("hash") || reason.contains("manifest")
                || reason.contains("catalogue")) {
            // Any message mentioning integrity, digest, hash, manifest or catalogue is reported as
            // a damaged catalogue or clip.
            prefix = "Le catalogue ou l’intégrité d’un extrait est invalide. Vérifiez la carte "
                    + "avant de réessayer.";
        } else if (reason.contains("conflict")) {
            prefix = "Un identifiant existe déjà avec un contenu différent. Import interrompu "
                    + "pour préserver vos copies.";
        } else {
            prefix = "Lecture ou import local interrompu. Rebranchez la carte et relancez "
                    + "l’import du même dossier.";
        }
        // Every local failure except the two login ones ends with the same sentence.
        return prefix + " Les extraits déjà importés sont conservés.";
    }

    /**
     * uncertain separates a timeout after sending from a failure to connect. For start, only the
     * uncertain case warns that a code may already have been emailed; the other actions ignore the
     * flag.
     */
    static String transport(String action, boolean uncertain) {
        if (action.equals("start")) {
            return uncertain
                    ? "Le serveur ne répond pas à temps. Le code a peut-être été envoyé : "
                    + "vérifiez vos e-mails avant une nouvelle demande. Aucun renvoi automatique."
                    : "Connexion au service impossible. Aucun code n’a été envoyé par cette "
                    + "tentative. Réessayez dans une minute.";
        }
        if (action.equals("finish")) {
            return "La connexion n’a pas pu être confirmée à temps. Réessayez votre code s’il "
                    + "est encore valide ; ne demandez pas automatiquement un nouvel e-mail.";
        }
        // Any action other than start and finish gets this generic timeout text.
        return "Le serveur ne répond pas à temps. Vos copies privées et vos choix sont "
                + "conservés. Réessayez en actualisant le compte.";
    }

    /**
     * Lists the account and session actions; it only changes the wording of the 503 and 429
     * fallbacks in forResponse.
     */
    static boolean authentication(String action) {
        return action.equals("start") || action.equals("finish") || action.equals("logout")
                || action.equals("remember") || action.equals("refresh")
                || action.equals("refresh_logout") || action.equals("session_devices")
                || action.equals("revoke_session");
    }

    /** Ajoute au message le délai d’attente indiqué pour les réponses 429. */
    static String forResponse(int status, String code, String action, int retryDelaySeconds) {
        String message = forResponse(status, code, action);
        // Budget-exhausted and window-expired responses get no delay, because their messages say
        // the service must first be authorised or re-enabled.
        if (status != 429 || retryDelaySeconds <= 0
                || code.equals("pilot_send_budget_exhausted")
                || code.equals("pilot_email_window_expired")) {
            return message;
        }
        // Delays under a minute are shown in seconds; longer ones are rounded up to whole minutes,
        // so 60 gives 1 min, 61 gives (61 + 59) / 60 = 2 min and 150 gives 3 min.
        String delay = retryDelaySeconds < 60
                ? retryDelaySeconds + " s"
                : ((retryDelaySeconds + 59) / 60) + " min";
        return message + " Réessayez dans " + delay + " au plus tôt.";
    }

    static String forResponse(int status, String code, String action) {
        // A known code wins over the status. code must not be null, since switching on a null
        // String throws NullPointerException.
        switch (code) {
            case "recent_authentication_required":
                return "Une nouvelle connexion est nécessaire pour mémoriser cet appareil.";
            case "remember_device_limit":
                return "Le nombre d’appareils mémorisés est atteint. Révoquez une connexion "
                        + "dans vos réglages.";
            case "refresh_rate_limited":
                return "Le renouvellement de connexion est temporairement limité. Vos épisodes "
                        + "restent disponibles.";
            case "refresh_expired":
            case "session_invalid":
            case "refresh_reuse_detected":
            case "refresh_invalid":
                return "Votre connexion a expiré ou a été révoquée. Connectez-vous à nouveau ; "
                        + "aucun code n’a été envoyé automatiquement.";
            case "review_client_upgrade_required":
                return "Le protocole de tri du serveur doit être vérifié ou l’application mise "
                        + "à jour. Vos choix sont conservés sur ce téléphone ; aucun renvoi "
                        + "automatique.";
            case "review_writes_paused":
                return "Le serveur suspend la synchronisation des choix. Ils restent conservés "
                        + "sur ce téléphone ; réessayez explicitement après la reprise du service.";
            case "email_delivery_unavailable":
                return "L’envoi du code n’a pas pu être confirmé. Le service de connexion doit "
                        + "être vérifié.";
            case "provider_not_configured":
                return "Cette méthode de connexion n’est pas configurée pour le pilote.";
            case "google_not_enabled":
                return "La connexion Google n’est pas activée pour ce pilote.";
            case "pilot_account_required":
            case "pilot_recipient_required":
                return "Ce pilote est réservé au compte autorisé.";
            case "pilot_send_budget_exhausted":
                return "L’envoi des codes est bloqué pour ce pilote. Le budget de connexion doit "
                        + "être autorisé avant de réessayer.";
            case "pilot_email_window_expired":
                return "La fenêtre d’envoi des codes de ce pilote est terminée. Le service doit "
                        + "être réactivé ; demander un autre code ne suffit pas.";
            case "login_rate_limited":
                return "Trop de demandes de connexion. Attendez avant de demander un autre code.";
            case "pilot_daily_code_limit":
                return "La limite quotidienne d’envoi de codes est atteinte. Aucun nouveau "
                        + "code n’a été envoyé.";
            case "analysis_rate_limit":
            case "pilot_hourly_analysis_limit":
                return "La limite d’analyses du pilote est atteinte. Réessayez plus tard.";
            case "pilot_storage_limit":
                return "La capacité de stockage du pilote est atteinte.";
            case "inference_not_enabled":
                return "L’analyse audio n’est pas activée pour ce pilote.";
            case "feature_not_enabled":
                return "Cette fonction n’est pas activée pour le pilote.";
            case "worker_busy":
                // The delay is appended by the four-argument overload only when the status is 429.
                return "Le calcul audio est occupé. Réessayez après le délai indiqué.";
            default:
                break;
        }
        // Unknown codes fall back to the status, with separate 503 and 429 wording for
        // authentication actions; action must not be null.
        boolean authentication = authentication(action);
        if (status == 503) return authentication
                ? "Le service de connexion est momentanément indisponible. Réessayez plus tard."
                : "Le service demandé est momentanément indisponible. Réessayez plus tard.";
        if (status == 429) return authentication
                ? "La limite des demandes de connexion est atteinte. Attendez avant de réessayer."
                : "La limite du pilote est atteinte. Réessayez plus tard.";
        if (status == 403) return "Accès non autorisé pour ce compte.";
        if (status == 404) return "Cette fonction ou cet épisode n’est pas disponible.";
        // Every other status, such as 401 or 500, gets this generic text.
        return "La demande n’a pas abouti. Vos données déjà chargées sont conservées.";
    }
}
