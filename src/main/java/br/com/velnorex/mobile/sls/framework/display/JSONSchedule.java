/*
 * Serializable record of one schedule entry that joins the entry's own fields with data about its
 * account, client and contact, plus an optional JSONAccount object. Every field has a plain getter
 * and setter with no validation or conversion, so dates, coordinates and status are passed in and
 * out as whatever strings were set.
 */
package br.com.velnorex.mobile.sls.framework.display;

import java.util.List;
import java.util.Map;

public class JSONSchedule implements java.io.Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException, so it stays fixed across compatible field changes.
	 */
	private static final long serialVersionUID = 4326545887429829589L;

    /**
     * These Integer ids are null until set; unboxing an unset id or contaId throws
     * NullPointerException.
     */
    private Integer id;
    private Integer contaId;
    private String agendaTipo;
    private String agendaDescricao;
    /**
     * Dates are kept as plain strings with no parsing here, so their format is whatever the
     * producer set, and callers must parse them.
     */
    private String agendaData;
    private String agendaObservacao;
    private String contaDescricao;
    private String contaTipo;
    private String clienteNome;
    private String clienteEndereco;
    /**
     * Coordinates are strings, so callers must handle null or non-numeric text before parsing; for
     * example, Double.parseDouble throws NumberFormatException on malformed input.
     */
    private String clienteLatitude;
    private String clienteLongitude;
    private String contatoNome;
    private String contatoCargo;
    private String contatoEmail;
    /**
     * Each map is one phone entry with string keys and values; the list is stored by reference, so
     * edits made through the getter reach this object.
     */
    private List<Map<String, String>> contatoTelefones;
    private String dataHoraAlerta;
    private String statusAbrv;

    /**
     * This object is set apart from contaId and contaDescricao, and setting one never updates the
     * others, so they can disagree.
     */
    private JSONAccount jsonAccount;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getContaId() {
		return contaId;
	}
	public void setContaId(Integer contaId) {
		this.contaId = contaId;
	}
	public String getAgendaTipo() {
		return agendaTipo;
	}
	public void setAgendaTipo(String agendaTipo) {
		this.agendaTipo = agendaTipo;
	}
	public String getAgendaDescricao() {
		return agendaDescricao;
	}
	public void setAgendaDescricao(String agendaDescricao) {
		this.agendaDescricao = agendaDescricao;
	}
	public String getAgendaData() {
		return agendaData;
	}
	public void setAgendaData(String agendaData) {
		this.agendaData = agendaData;
	}
	public String getAgendaObservacao() {
		return agendaObservacao;
	}
	public void setAgendaObservacao(String agendaObservacao) {
		this.agendaObservacao = agendaObservacao;
	}
	public String getContaDescricao() {
		return contaDescricao;
	}
	public void setContaDescricao(String contaDescricao) {
		this.contaDescricao = contaDescricao;
	}
	public String getContaTipo() {
		return contaTipo;
	}
	public void setContaTipo(String contaTipo) {
		this.contaTipo = contaTipo;
	}
	public String getClienteNome() {
		return clienteNome;
	}
	public void setClienteNome(String clienteNome) {
		this.clienteNome = clienteNome;
	}
	public String getClienteEndereco() {
		return clienteEndereco;
	}

	public void setClienteEndereco(String clienteEndereco) {
		this.clienteEndereco = clienteEndereco;
	}

    public String getClienteLatitude() {
        return clienteLatitude;
    }

    public void setClienteLatitude(String clienteLatitude) {
        this.clienteLatitude = clienteLatitude;
    }

    public String getClienteLongitude() {
        return clienteLongitude;
    }

    public void setClienteLongitude(String clienteLongitude) {
        this.clienteLongitude = clienteLongitude;
    }

    public String getContatoNome() {
		return contatoNome;
	}
	public void setContatoNome(String contatoNome) {
		this.contatoNome = contatoNome;
	}
	public String getContatoCargo() {
		return contatoCargo;
	}
	public void setContatoCargo(String contatoCargo) {
		this.contatoCargo = contatoCargo;
	}
	public String getContatoEmail() {
		return contatoEmail;
	}
	public void setContatoEmail(String contatoEmail) {
		this.contatoEmail = contatoEmail;
	}
	/**
	 * The getter returns the stored list itself, not a copy, and returns null if no phone list was
	 * set.
	 */
	public List<Map<String, String>> getContatoTelefones() {
		return contatoTelefones;
	}
	public void setContatoTelefones(List<Map<String, String>> contatoTelefones) {
		this.contatoTelefones = contatoTelefones;
	}
	public String getDataHoraAlerta() {
		return dataHoraAlerta;
	}
	public void setDataHoraAlerta(String dataHoraAlerta) {
		this.dataHoraAlerta = dataHoraAlerta;
	}
	public String getStatusAbrv() {
		return statusAbrv;
	}
	public void setStatusAbrv(String statusAbrv) {
		this.statusAbrv = statusAbrv;
	}

    /**
     * Returns null unless setJsonAccount was called; nothing here derives it from contaId.
     */
    public JSONAccount getJsonAccount() {
        return jsonAccount;
    }

    public void setJsonAccount(JSONAccount jsonAccount) {
        this.jsonAccount = jsonAccount;
    }
}
