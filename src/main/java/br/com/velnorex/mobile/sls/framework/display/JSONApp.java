/*
 * Serializable holder for one application entry, with a plain getter and setter per field and no
 * logic of its own; JSONDownloader carries an array of these in apps, and JSONMessage carries one
 * in versions.
 */
package br.com.velnorex.mobile.sls.framework.display;

public class JSONApp implements java.io.Serializable {

	public static final String TAG = "VERSAO";
	
	/**
	 * This value is kept fixed so serialized instances stay readable after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = -3339306871397573391L;
	
	private Integer id;
	private String idAmbiente;
	private String nome;
	private String abrvAmbiente;
	private String pacote;
	private String versaoApk;
	/**
	 * These are Boolean wrappers, so an entry whose source leaves them out holds null rather than
	 * false, and unboxing such a value throws NullPointerException.
	 */
	private Boolean ativo;
	private Boolean ultimo;
	private String link;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getIdAmbiente() {
		return idAmbiente;
	}
	public void setIdAmbiente(String idAmbiente) {
		this.idAmbiente = idAmbiente;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getAbrvAmbiente() {
		return abrvAmbiente;
	}
	public void setAbrvAmbiente(String abrvAmbiente) {
		this.abrvAmbiente = abrvAmbiente;
	}
	public String getPacote() {
		return pacote;
	}
	public void setPacote(String pacote) {
		this.pacote = pacote;
	}
	public String getVersaoApk() {
		return versaoApk;
	}
	public void setVersaoApk(String versaoApk) {
		this.versaoApk = versaoApk;
	}
	public Boolean getAtivo() {
		return ativo;
	}
	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}
	public Boolean getUltimo() {
		return ultimo;
	}
	public void setUltimo(Boolean ultimo) {
		this.ultimo = ultimo;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	
}
