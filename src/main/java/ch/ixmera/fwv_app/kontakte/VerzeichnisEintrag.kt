package ch.ixmera.fwv_app.kontakte

/** Ein Kontakt mit Namen, E-Mail, Telefonnummern und Funktion. */
data class VerzeichnisEintrag(
  val id: String,
  val vorname: String?,
  val nachname: String?,
  val email: String?,
  val mobile: String?,
  val telefon: String?,
  val funktion: String?,
)
